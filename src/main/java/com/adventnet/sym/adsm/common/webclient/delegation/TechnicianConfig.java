/*
 * Loads and saves the delegation settings of a help-desk technician or of a technician group. The
 * read methods take a stored settings Hashtable and prune cloud-account details that the session's
 * auth object does not cover. They also expand template categories flagged isAllSelected into
 * concrete layouts, and publish the result either on a Struts form bean and request attributes or
 * as a JSONObject. The write methods read request parameters or a JSON params blob, rebuild role,
 * credential, file-server and cloud-account maps, and pass them to TechnicianHandler or
 * TechnicianGroupHandler. The JSON write paths first drop submitted domains that the session
 * technician is not configured for.
 */
package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianGroupHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.DWRUtil;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.rmp.RMPIntegrationHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.net.URLCodec;
import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members; no instance is created and the logger is the only shared state. Each method
 * works from its arguments, the request, the session attributes ADMP_SESSION_LOGIN_ID and
 * ADMP_AUTH_OBJECT, and the static handlers it calls.
 */
public class TechnicianConfig {
    
    /**
     * Receives FINE and INFO lines on every update and a SEVERE line when no domain survives
     * filtering; failures caught inside helpers go to printStackTrace instead.
     */
    private static Logger logger = Logger.getLogger(TechnicianConfig.class.getName());
    
    /**
     * Fills the Struts form bean for the form-based edit page from hash, the stored settings of
     * the technician named by the loginID request parameter. loginID must parse as a long, or
     * NumberFormatException escapes. classType selects the Group branch; any other value takes the
     * user branch. The method also writes the firstLayoutName and fileServerListHash request
     * attributes, and it prunes the WAAD_ACCOUNT_DETAILS Hashtable inside hash in place.
     */
    public static void setUserDetails(HttpServletRequest request, DynaValidatorForm bean ,Hashtable hash,AdventNetResourceBundle rb) throws Exception{
        Properties properties = null;
        // hash must carry ADMP_CONFIGURED_DOMAINS and ADMP_OU_DETAILS; the array below is sized
        // from this list and filled by the loop in the same order.
        ArrayList<String> configuredDomainList = (ArrayList)hash.get("ADMP_CONFIGURED_DOMAINS");
        Hashtable ouDetails = (Hashtable)hash.get("ADMP_OU_DETAILS");
        Hashtable domainVsOUList = new Hashtable();
        String[] configuredDomains = new String[configuredDomainList.size()];
        HttpSession session = request.getSession();
        int i=0;
        // Re-keys each OU list from the domain name to that domain's DEFAULT_NAMING_CONTEXT, e.g.
        // an entry under corp.local moves to DC=corp,DC=local, because getOUList and the form look
        // the lists up by naming context. Hashtable rejects null keys and values, so a domain with
        // no OU entry or no naming context throws here.
        for(String domain : configuredDomainList){
            properties = DomainUtil.getDomainDetails(domain,"DOMAIN_NAME");
            String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");
            ArrayList domainOuDetails = (ArrayList)ouDetails.get(domain);
            domainVsOUList.put(defaultNamingContext,domainOuDetails);
            configuredDomains[i] = domain;
            i++;
        }
        String domainName = (String)hash.get("DOMAIN_NAME");
        // isModuleLicensed returns a Boolean that is unboxed by the comparison. Without the AddOus
        // module, a stored domain equal to the built-in authentication name (compared ignoring
        // case) is shown as the default domain instead; with the module the stored name is kept.
        Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("AddOus");
            if(errorId == false){
                if(domainName.equalsIgnoreCase("ADManager Plus Authentication"))
                   domainName=DomainUtil.getDefaultDomain();
            }        
        // Defaults to User; only a value equal to Group ignoring case takes the group paths below,
        // so any other value is handled as a user.
        String objectClass="User";
        if(request.getParameter("classType") !=null)
        objectClass = request.getParameter("classType");
        Hashtable credentials = new Hashtable();
        credentials = (Hashtable)hash.get("ADMIN_CREDENTIAL");
        String templateList = (String)hash.get("ADMP_TEMPLATE_DETAILS");
        ArrayList<String> allDomains = DomainUtil.getConfiguredDomainNamesList();
        // Must run before the bean is filled and before getLayoutName, so that categories flagged
        // isAllSelected are replaced by the concrete layouts this login may use across every
        // configured domain. If templateList cannot be parsed or lacks a category, the helper
        // hands it back unchanged.
        templateList = addLayouIdsOfAllSelectedTemplateCategories(Long.parseLong(request.getParameter("loginID")), objectClass, templateList, allDomains, rb);
        // Domains and OUs of the signed-in session technician, not of the technician being edited;
        // the cast requires the session attribute to hold a Long.
        Hashtable domainAndOuList = HDTDomainHandler.getDomainsAndOUs((Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"));

        // DESCRIPTION is passed through the resource bundle before display, so the stored value is
        // used as a bundle key.
        bean.set("description", rb.getString((String)hash.get("DESCRIPTION")));
        bean.set("emailAddress", hash.get("EMAIL_ADDRESS"));
        bean.set("configuredDomains", configuredDomains);
        bean.set("domainName",domainName);
        // userNameString and userDN both receive NAME untranslated here, whereas getUserDetails
        // translates userNameString through the bundle.
        bean.set("userNameString",hash.get("NAME"));
        bean.set("userDN",hash.get("NAME"));
        bean.set("objectClass", objectClass);
        bean.set("domainOUList", domainVsOUList);
        // domainVsRoleID and UserDomainName come straight from hash, so the raw stored domain name
        // survives even when domainName above was swapped for the default domain.
        bean.set("domainVsRoleID", hash.get("DOMAIN_ROLE_ID"));
        bean.set("UserDomainName", hash.get("DOMAIN_NAME"));
        bean.set("adminCredential", credentials);
        bean.set("templateList",templateList);
        bean.set("appendIncludedExcludedGroupOU", (String)hash.get("APPEND_GROUPS"));
        bean.set("includeGroupsMap", (HashMap)hash.get("INCLUDE_GROUP"));
        bean.set("excludeGroupsMap", (HashMap)hash.get("EXCLUDE_GROUP"));
        // The form page lists roles from getADMPRoles, while the JSON getters use
        // getHelpDeskRoles(rb).
        bean.set("rolesList", HelpDeskRoleHandler.getADMPRoles());
        bean.set("domainList", domainAndOuList);
        
        Hashtable waadAccountDetails = (Hashtable)hash.get("WAAD_ACCOUNT_DETAILS");
        // Pruning edits the Hashtable held in hash, so the object set on the bean below, and any
        // other holder of hash, keeps only the accounts, domains and licence services that the
        // session's ADMP_AUTH_OBJECT allows.
        removeUnAuthorizedAccountDetails(waadAccountDetails,(ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT"));
        bean.set("WAADDomainList", waadAccountDetails);

        
        // Maps every domain configured in the product, not only the technician's, to the short
        // summary from getLayoutName; each call gets a one-element domain array so the summary is
        // computed per domain.
        Hashtable domainVsFirstLayoutName = new Hashtable();
        if(objectClass.equalsIgnoreCase("Group")){
            for(String domain:allDomains){
                String firstLayoutName = getLayoutName(templateList, rb, Long.parseLong(request.getParameter("loginID")),new String[]{domain},"Group");
                domainVsFirstLayoutName.put(domain,firstLayoutName);
            }
        }
        else{
            for(String domain:allDomains){
                String firstLayoutName = getLayoutName(templateList, rb, Long.parseLong(request.getParameter("loginID")),new String[]{domain},"User");
                domainVsFirstLayoutName.put(domain,firstLayoutName);
            }
            // Only the user branch sets excludeFromADMPGroup. A login that isDirectUser reports as
            // not direct gets the string true; a direct user gets the stored
            // EXCLUDE_FROM_ADMP_GROUP value. The Group branch leaves the property unset.
            if(!TechnicianDataHandler.isDirectUser(Long.parseLong(request.getParameter("loginID")))){
                  bean.set("excludeFromADMPGroup", new String("true"));
            } else {
                bean.set("excludeFromADMPGroup", hash.get("EXCLUDE_FROM_ADMP_GROUP")); 
            }
        }
        // These two maps go on the request rather than the bean, so the page reads them as request
        // attributes.
        request.setAttribute("firstLayoutName", domainVsFirstLayoutName);
        request.setAttribute("fileServerListHash",hash.get("fileServerListHash"));
    }


    
    
    
    /**
     * Filters waadAccountDetails in place against what authObj allows, walking the accounts from
     * getAuthorizedIamAppAccountDetails. Unselected accounts are removed outright and domains
     * flagged false are dropped. For iamAppId 3, each licence SKU gets an UnAuthorizedServices
     * marker that getWAADAccountDetails reads later. Accounts present only in waadAccountDetails
     * are left alone. Any exception, such as an authorized account absent from the display map, is
     * printed and ends the pass: earlier accounts stay pruned and later ones stay untouched.
     */
    public static void removeUnAuthorizedAccountDetails(Hashtable waadAccountDetails,ADMPAuthObject authObj){
        try {
            Hashtable iamAppAccountsVsDetails = authObj.getAuthorizedIamAppAccountDetails();
            Enumeration iamAppAccounts = iamAppAccountsVsDetails.keys();
            while(iamAppAccounts.hasMoreElements()){
                String iamAppAccount = (String)iamAppAccounts.nextElement();
                Hashtable iamAccountDetails = (Hashtable)iamAppAccountsVsDetails.get(iamAppAccount);
                // Read before the selection check; the cast unboxes an Integer, so an account
                // without iamAppId throws and stops the whole pass.
                int iamAppId = (Integer)iamAccountDetails.get("iamAppId");
                // The Boolean is unboxed by ==, so isWaadAccountSelected must be present. A
                // deselected account disappears from the display map, and none of the domain or
                // licence checks below run for it.
                if((Boolean)iamAccountDetails.get("isWaadAccountSelected") == false){
                    waadAccountDetails.remove(iamAppAccount);
                    continue;
                }
                Hashtable authorizedDomainsHash = (Hashtable)iamAccountDetails.get("WaadSelectedDomainsHash");
                Hashtable toBeDisplayedAccDetails = (Hashtable)waadAccountDetails.get(iamAppAccount);
                Hashtable toBeDisplayedDomainsHash = (Hashtable)toBeDisplayedAccDetails.get("WaadSelectedDomainsHash");
                // Only domains flagged false in the authorized map are removed from the display
                // map. Domains flagged true, and display domains absent from the authorized map,
                // stay.
                Enumeration domains = authorizedDomainsHash.keys();
                while(domains.hasMoreElements()){
                    String domain = (String)domains.nextElement();
                    if((Boolean)authorizedDomainsHash.get(domain) == false){
                        toBeDisplayedDomainsHash.remove(domain);
                    }
                }
                // Licence trimming applies only to iamAppId 3 and only when the auth object
                // carries SelectedLicenseServiceHash. Instead of deleting SKUs, it annotates the
                // display count map of each authorized SKU, so a matching display entry must exist
                // for every authorized SKU.
                if(iamAppId == 3){
                    Hashtable authorizedLicenseDetails =(Hashtable)iamAccountDetails.get("SelectedLicenseServiceHash");
                    if(authorizedLicenseDetails != null){
                        Hashtable authorizedLicenseCountDetails = (Hashtable)iamAccountDetails.get("SelectedLicenseServiceCountHash");
                        Hashtable toBeDisplayedLicenseDetails =(Hashtable)toBeDisplayedAccDetails.get("SelectedLicenseServiceHash");
                        Hashtable toBeDisplayedLicenseCountDetails = (Hashtable)toBeDisplayedAccDetails.get("SelectedLicenseServiceCountHash");
                        Enumeration skuIds = authorizedLicenseDetails.keys();
                        while(skuIds.hasMoreElements()){
                            String skuId = (String)skuIds.nextElement();
                            Hashtable countDetails = (Hashtable)authorizedLicenseCountDetails.get(skuId);
                            boolean noServicesSelected = (Boolean)countDetails.get("NoServicesSelected");
                            boolean allServicesSelected = (Boolean)countDetails.get("AllServicesSelected");
                            Hashtable toBeDisplayedCountDetails = (Hashtable)toBeDisplayedLicenseCountDetails.get(skuId);
                            // allServicesSelected is checked first, so a SKU with both flags true
                            // counts as fully allowed and its marker is the empty JSON array text
                            // [], meaning nothing is hidden. noServicesSelected instead stores the
                            // literal All Services, which getWAADAccountDetails treats as hiding
                            // the whole SKU.
                            if(allServicesSelected){
                                toBeDisplayedCountDetails.put("UnAuthorizedServices",new JSONArray().toString());
                                continue;
                            }
                            else if(noServicesSelected){
                                toBeDisplayedCountDetails.put("UnAuthorizedServices","All Services");
                                continue;
                            }
                            // Mixed case: every service whose flag is false goes into a JSON
                            // array, whose text becomes the marker. E.g. {A:true, B:false,
                            // C:false} gives [B,C], in Hashtable enumeration order.
                            Hashtable authorizedServicesHash = (Hashtable)authorizedLicenseDetails.get(skuId);
                            Enumeration services = authorizedServicesHash.keys();
                            JSONArray unAuthorizedServices = new JSONArray();
                            while(services.hasMoreElements()){
                                String service = (String)services.nextElement();
                                if(((Boolean)authorizedServicesHash.get(service)) == false){
                                    unAuthorizedServices.put(service);
                                }
                            }
                            toBeDisplayedCountDetails.put("UnAuthorizedServices",unAuthorizedServices.toString());
                        }
                    }
                }
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Expands template categories flagged isAllSelected into the concrete layouts that id may use.
     * templateList must be a JSON object with user, group, computer, contact, OU, dlGroup, shared,
     * room, linked and equipment entries, each holding a creation object, and all except dlGroup
     * and linked also a modification object, with a boolean isAllSelected. Any absent key, bad
     * cast or handler failure is printed and the original string is returned, so success and
     * failure look alike to the caller.
     */
    public static String addLayouIdsOfAllSelectedTemplateCategories(Long id,String objectClass,String templateList,ArrayList configuredDomains,AdventNetResourceBundle rb){
        try {
            JSONObject layoutsJSONObj = new JSONObject(templateList);
            JSONObject userLayoutsObj = (JSONObject)layoutsJSONObj.get("user");
            JSONObject userCreationTemplatesObj = (JSONObject)userLayoutsObj.get("creation");
            JSONObject userModificationTemplatesObj = (JSONObject)userLayoutsObj.get("modification");
            JSONObject groupLayoutsObj = (JSONObject)layoutsJSONObj.get("group");
            JSONObject groupCreationTemplatesObj = (JSONObject)groupLayoutsObj.get("creation");
            JSONObject groupModificationTemplatesObj = (JSONObject)groupLayoutsObj.get("modification");
            JSONObject computerLayoutsObj = (JSONObject)layoutsJSONObj.get("computer");
            JSONObject computerCreationTemplatesObj = (JSONObject)computerLayoutsObj.get("creation");
            JSONObject computerModificationTemplatesObj = (JSONObject)computerLayoutsObj.get("modification");
            JSONObject contactLayoutsObj = (JSONObject)layoutsJSONObj.get("contact");
            JSONObject contactCreationTemplatesObj = (JSONObject)contactLayoutsObj.get("creation");
            JSONObject contactModificationTemplatesObj = (JSONObject)contactLayoutsObj.get("modification");
            JSONObject ouLayoutsObj = (JSONObject)layoutsJSONObj.get("OU");
            JSONObject ouCreationTemplatesObj = (JSONObject)ouLayoutsObj.get("creation");
            JSONObject ouModificationTemplatesObj = (JSONObject)ouLayoutsObj.get("modification");
            JSONObject dlGroupLayoutsObj = (JSONObject)layoutsJSONObj.get("dlGroup");
            JSONObject dlGroupCreationTemplatesObj = (JSONObject)dlGroupLayoutsObj.get("creation");
            JSONObject sharedLayoutsObj = (JSONObject)layoutsJSONObj.get("shared");
            JSONObject sharedCreationTemplatesObj = (JSONObject)sharedLayoutsObj.get("creation");
            JSONObject sharedModificationTemplatesObj = (JSONObject)sharedLayoutsObj.get("modification");
            JSONObject roomLayoutsObj = (JSONObject)layoutsJSONObj.get("room");
            JSONObject roomCreationTemplatesObj = (JSONObject)roomLayoutsObj.get("creation");
            JSONObject linkedLayoutsObj = (JSONObject)layoutsJSONObj.get("linked");
            JSONObject linkedCreationTemplatesObj = (JSONObject)linkedLayoutsObj.get("creation");
            JSONObject roomModificationTemplatesObj = (JSONObject)roomLayoutsObj.get("modification");
            JSONObject equipmentLayoutsObj = (JSONObject)layoutsJSONObj.get("equipment");
            JSONObject equipmentCreationTemplatesObj = (JSONObject)equipmentLayoutsObj.get("creation");
            JSONObject equipmentModificationTemplatesObj = (JSONObject)equipmentLayoutsObj.get("modification");
            
            // Records each fully selected category as its FcExecuteActionConstants id paired with
            // the two keys needed to put the expanded list back, e.g.
            // userCreationTemplateCategoryId maps to [user, creation]. Categories not flagged are
            // left as they are.
            Hashtable<Long,String[]> templateObjVsCategoryId = new Hashtable<>();
            if((boolean)userCreationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.userCreationTemplateCategoryId,new String[]{"user","creation"});
            }
            if((boolean)userModificationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.userModificationTemplateCategoryId,new String[]{"user","modification"});
            }
            if((boolean)groupCreationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.groupCreationTemplateCategoryId,new String[]{"group","creation"});
            }
            if((boolean)groupModificationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.groupModificationTemplateCategoryId,new String[]{"group","modification"});
            }
            if((boolean)computerCreationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.computerCreationTemplateCategoryId,new String[]{"computer","creation"});
            }
            if((boolean)computerModificationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.computerModificationTemplateCategoryId,new String[]{"computer","modification"});
            }
            if((boolean)contactCreationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.contactCreationTemplateCategoryId,new String[]{"contact","creation"});
            }
            if((boolean)contactModificationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.contactModificationTemplateCategoryId,new String[]{"contact","modification"});
            }
            if((boolean)ouCreationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.ouCreationTemplateCategoryId,new String[]{"OU","creation"});
            }
            if((boolean)ouModificationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.ouModificationTemplateCategoryId,new String[]{"OU","modification"});
            }
            if((boolean)dlGroupCreationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId,new String[]{"dlGroup","creation"});
            }
            if((boolean)sharedCreationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId,new String[]{"shared","creation"});
            }
            if((boolean)sharedModificationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId,new String[]{"shared","modification"});
            }
            if((boolean)linkedCreationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId,new String[]{"linked","creation"});
            }
            if((boolean)roomCreationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId,new String[]{"room","creation"});
            }
            if((boolean)roomModificationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId,new String[]{"room","modification"});
            }
            if((boolean)equipmentCreationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId,new String[]{"equipment","creation"});
            }
            if((boolean)equipmentModificationTemplatesObj.get("isAllSelected")){
                templateObjVsCategoryId.put(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId,new String[]{"equipment","modification"});
            }
            
            
            Set<Long> keys = templateObjVsCategoryId.keySet();
            // For each recorded category, fetches the authorized layouts limited to
            // configuredDomains. A Group object class reads the group mapping tables keyed by
            // GROUP_ID; anything else reads the technician mapping tables keyed by LOGIN_ID. The
            // returned object replaces the original category object wholesale, so its flags and
            // lists become the stored view.
            for(Long templateCategoryId:keys){
                String[] templateCategory = templateObjVsCategoryId.get(templateCategoryId);
                JSONObject templatesObj = new JSONObject();
            if(objectClass.equalsIgnoreCase("Group")){
                templatesObj = FcTemplateAuthorization.getAuthorizedLayouts(id, templateCategoryId, rb, true,"FcHDTGroupToAllLayoutMapping","FcHDTGroupToLayoutMapping","GROUP_ID",configuredDomains);
            }
            else{
                 templatesObj = FcTemplateAuthorization.getAuthorizedLayouts(id, templateCategoryId, rb, true,"FcHDTtoAllLayoutMapping","FcHDTtoLayoutMapping","LOGIN_ID",configuredDomains);
            }
                // layoutsObj is the object nested inside layoutsJSONObj, so this put edits the
                // tree that is serialized on return.
                JSONObject layoutsObj = (JSONObject)layoutsJSONObj.get(templateCategory[0]);
                layoutsObj.put(templateCategory[1], templatesObj);
            }
            // The caller must use the returned text, since the input string itself is never
            // altered.
            return layoutsJSONObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; the input comes back as given.
        return templateList;
    }
    /**
     * Saves a technician from the Struts form. Credentials, cloud accounts, file servers and roles
     * are rebuilt from request parameters, other fields come from the bean, and everything goes to
     * TechnicianHandler.updateHelpDeskTechnician. The result is the success text, or a localized
     * alert when loginID is the built-in admin login, which this path does not update. Exceptions
     * from the handlers propagate to the caller.
     */
    public static String updateHelpDeskTechnician(HttpServletRequest request,DynaValidatorForm bean,AdventNetResourceBundle rb) throws Exception{
        String statusMessage=null;
        Long technicianId = (Long)bean.get("loginID");
        String technicianObjectClass = (String)bean.get("objectClass");
        Locale locale = request.getLocale();
        HttpSession session = request.getSession();
        Long sessionLoginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // Builds a map from domain to impersonation flag, both as strings; e.g. configuredDomains
        // [a, b] with impersonateAsAdmin [b] gives {a: false, b: true}. Only when the
        // configuredDomains parameter is absent does it fall back to the stored map from
        // HelpdeskUtil.getDomainVsCredential.
        String[] configuredDomains = request.getParameterValues("configuredDomains");
        String[] impersonateAsAdminDomainArray = request.getParameterValues("impersonateAsAdmin");
        ArrayList impersonateAsAdminDomainList = new ArrayList();
        if(impersonateAsAdminDomainArray!=null)
            impersonateAsAdminDomainList = new ArrayList(Arrays.asList(impersonateAsAdminDomainArray));
        Hashtable adminCredential = new Hashtable();
        if ( configuredDomains != null ){
            for(String domain:configuredDomains){
                String isImpersonate="false";
                if(impersonateAsAdminDomainList.contains(domain)){
                    isImpersonate="true";
                }
                adminCredential.put(domain, isImpersonate);
            }
        }else{
            adminCredential = HelpdeskUtil.getDomainVsCredential(technicianId,true);
        }
        
        String[] configuredWaadAccounts = request.getParameterValues("configuredWaadAccounts");
        // An absent configuredWaadAccounts parameter yields an empty map; the request-based
        // getWaadAccountsVsDetails lists the per-account parameters each named account needs.
        Hashtable waadAccountsVsDetails = getWaadAccountsVsDetails(configuredWaadAccounts, request);
        
        String description = (String)bean.get("description");
        String mail = (String)bean.get("emailAddress");
        
        // Preset to the success text; only the admin branch below replaces it, and a failure
        // inside the handler throws instead of returning a message.
        statusMessage = rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg.success_updated_helpdesk_technician");
        String appendIncludedExcludedGroupOU = request.getParameter("appendIncludedExcludedGroupOU");
        String fileServerListJSONStr = request.getParameter("fileServerList");
        ArrayList<Properties> fileServerPropList = new ArrayList<Properties>();
        Boolean isAllFileServerSelected = false;
        // fileServerList is optional JSON with an isAllSelected flag and a fileServerList value.
        // That value is URL-decoded and then parsed as a GUID-to-name object; e.g. a decoded {g1:
        // fs1} yields one Properties with OBJECT_GUID g1 and NAME fs1. An absent or empty
        // parameter leaves isAllSelected false and the list empty. An absent inner value decodes
        // the text {} and adds nothing.
        if(fileServerListJSONStr!=null && !fileServerListJSONStr.equals(""))
        {
            JSONObject fileServerListJSON = new JSONObject(fileServerListJSONStr);
            isAllFileServerSelected = fileServerListJSON.has("isAllSelected") ? fileServerListJSON.getBoolean("isAllSelected") : false;
            String fileServerListReqStr = fileServerListJSON.has("fileServerList") ? fileServerListJSON.get("fileServerList").toString() : "{}";
            String fileServerListStr = new URLCodec().decode(fileServerListReqStr);
            JSONObject fileServerList = new JSONObject(fileServerListStr);
            Iterator fsIt = fileServerList.keys();
            while(fsIt.hasNext())
            {
                String fsGuid = (String) fsIt.next();
                String fsName = fileServerList.getString(fsGuid);
                Properties fsProp = new Properties();
                fsProp.put("OBJECT_GUID", fsGuid);
                fsProp.put("NAME", fsName);
                fileServerPropList.add(fsProp);
            }
        }
         // The include and exclude group maps come from the bean and fall back to new empty maps
         // when the bean holds null.
         HashMap includeGroupsMap = new HashMap();
        if(bean.get("includeGroupsMap") != null){
            includeGroupsMap = (HashMap)bean.get("includeGroupsMap");
        }
        HashMap excludeGroupsMap = new HashMap();
        if(bean.get("excludeGroupsMap") != null){
            excludeGroupsMap = (HashMap)bean.get("excludeGroupsMap");
        }
        // Only the presence of the parameter matters: any value, even an empty one, becomes the
        // string true, and absence becomes false.
        appendIncludedExcludedGroupOU = (appendIncludedExcludedGroupOU != null)?"true":"false";
        Properties requestedProps = new Properties();
        String layoutDetailsList = (String)bean.get("templateList");        
        String domainName = (String)bean.get("domainName");
        // Role ids per domain come from the admp_roles parameters; getDomainVsRoleId explains the
        // licensed and unlicensed layouts.
        Hashtable domainVsRoleId = getDomainVsRoleId(domainName,request);
        Long accountId = TechnicianHandler.getAccountId(technicianId);    
        Long adminRoleId = AuthUtil.getRoleId("Administrator");    
        Long sdpRoleId = AuthUtil.getRoleId("SdpUser");    
        // Licence checks run before saving. If the submitted roles include technician roles and
        // the account holds the SdpUser role, checkLicenseRestriction runs. If no technician roles
        // were submitted and the account holds the Administrator role, checkSDPLicenseRestriction
        // runs. Other combinations run neither check.
        if(TechnicianHandler.hasTechRoleIds(domainVsRoleId) && TechnicianHandler.hasAAAAuthorizedId(accountId,sdpRoleId)){
            TechnicianHandler.checkLicenseRestriction(rb);
        }else if(!TechnicianHandler.hasTechRoleIds(domainVsRoleId) && TechnicianHandler.hasAAAAuthorizedId(accountId,adminRoleId)){
            TechnicianHandler.checkSDPLicenseRestriction(rb);
        }
        Hashtable domainVsOUList = (Hashtable)bean.get("domainOUList");
        String excludeFromADMPGroup =(String) bean.get("excludeFromADMPGroup");
        // The built-in admin login is left unchanged on this path, and the caller receives the
        // localized cannot-modify alert in place of the success text.
        if(technicianId.equals(DelegationUtil.ADMIN_LOGIN_ID)==false){
            logger.log(Level.FINE,"Update the user for the loginId : "+technicianId+" roles " + domainVsRoleId + " admincredentails : "+ adminCredential+" append group:"+appendIncludedExcludedGroupOU);
           
            TechnicianHandler.updateHelpDeskTechnician(technicianId,description,mail,domainVsRoleId,domainVsOUList,layoutDetailsList,adminCredential,appendIncludedExcludedGroupOU,includeGroupsMap,excludeGroupsMap,configuredDomains,isAllFileServerSelected,fileServerPropList,waadAccountsVsDetails,sessionLoginId,rb,"EDIT_TECHNICIAN",excludeFromADMPGroup);
        }else{
            logger.log(Level.INFO,"Trying to update the default admin configuration for the sessionlogin id: "+sessionLoginId+ " Technician Id "+technicianId);
            statusMessage= DWRUtil.getMessageString("admp.deleg.hdt_deleg.mod_hdt.alert_mandatory_user_account_cant_modified_deleted", "", locale);
        }
        logger.log(Level.INFO,"Status message for the update technician (login id :"+technicianId+" ) is : "+statusMessage);
        return statusMessage;
    }
    
    /**
     * Form-based save for a technician group. It parallels the technician version but has no
     * licence checks, no admin-login guard and no email field. Unlike that version, the
     * fileServerList parameter is required here: building the JSONObject from an absent parameter
     * throws and aborts the save. Credentials fall back to
     * ADMPGroupDelegationUtil.getCredentialForGroup when configuredDomains is absent.
     */
    public static String updateADMPGroup(HttpServletRequest request,DynaValidatorForm bean,AdventNetResourceBundle rb) throws Exception{
        String statusMessage=null;
        // The group id travels in the bean's loginID field.
        Long groupID = (Long)bean.get("loginID");
        Locale locale = request.getLocale();
        HttpSession session = request.getSession();
        Long sessionLoginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String[] configuredDomains = request.getParameterValues("configuredDomains");
        String description = (String)bean.get("description");
        String appendIncludedExcludedGroupOU = request.getParameter("appendIncludedExcludedGroupOU");
        // Presence-only flag, as in the technician version.
        appendIncludedExcludedGroupOU = (appendIncludedExcludedGroupOU != null)?"true":"false";
        statusMessage = rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg.success_updated_helpdesk_technician");
        String[] impersonateAsAdminDomainArray = request.getParameterValues("impersonateAsAdmin");
        ArrayList impersonateAsAdminDomainList = new ArrayList();
        if(impersonateAsAdminDomainArray!=null)
            impersonateAsAdminDomainList = new ArrayList(Arrays.asList(impersonateAsAdminDomainArray));
        Hashtable adminCredential = new Hashtable();
        if ( configuredDomains != null ){
            for(String domain:configuredDomains){
                String isImpersonate="false";
                if(impersonateAsAdminDomainList.contains(domain)){
                    isImpersonate="true";
                }
                adminCredential.put(domain, isImpersonate);
            }
        }else{
            adminCredential = ADMPGroupDelegationUtil.getCredentialForGroup(groupID);
        }
        
        
        String[] configuredWaadAccounts = request.getParameterValues("configuredWaadAccounts");
        Hashtable waadAccountsVsDetails = getWaadAccountsVsDetails(configuredWaadAccounts, request);
        
        
        HashMap includeGroupsMap = new HashMap();
        if(bean.get("includeGroupsMap") != null){
            includeGroupsMap = (HashMap)bean.get("includeGroupsMap");
        }
        HashMap excludeGroupsMap = new HashMap();
        if(bean.get("excludeGroupsMap") != null){
            excludeGroupsMap = (HashMap)bean.get("excludeGroupsMap");
        }
        
        Properties requestedProps = new Properties();
        String templateIDs = request.getParameter("technicianTemplateIDs");
        String layoutDetailsList = (String)bean.get("templateList");
        String domainName = (String)bean.get("domainName");
        Hashtable domainVsRoleId = getDomainVsRoleId(domainName,request);
        
        Hashtable domainVsOUList = (Hashtable)bean.get("domainOUList");
        
        // Same decoding as the technician version: the inner value is URL-decoded and parsed as a
        // GUID-to-name object, and each entry becomes one Properties with OBJECT_GUID and NAME.
        String fileServerListJSONStr = request.getParameter("fileServerList");
        JSONObject fileServerListJSON = new JSONObject(fileServerListJSONStr);
        Boolean isAllFileServerSelected = fileServerListJSON.has("isAllSelected") ? fileServerListJSON.getBoolean("isAllSelected") : false;
        String fileServerListReqStr = fileServerListJSON.has("fileServerList") ? fileServerListJSON.get("fileServerList").toString() : "{}";
        String fileServerListStr = new URLCodec().decode(fileServerListReqStr);
        JSONObject fileServerList = new JSONObject(fileServerListStr);
        ArrayList<Properties> fileServerPropList = new ArrayList<Properties>();
        Iterator fsIt = fileServerList.keys();
        while(fsIt.hasNext())
        {
            String fsGuid = (String) fsIt.next();
            String fsName = fileServerList.getString(fsGuid);
            Properties fsProp = new Properties();
            fsProp.put("OBJECT_GUID", fsGuid);
            fsProp.put("NAME", fsName);
            fileServerPropList.add(fsProp);
        }
        logger.log(Level.FINE,"Update the user for the loginId : "+groupID+" roles " + domainVsRoleId + " admincredentails : "+ adminCredential);
        TechnicianGroupHandler.updateADMPGroup(groupID,description,domainVsRoleId,domainVsOUList,layoutDetailsList,adminCredential,appendIncludedExcludedGroupOU,includeGroupsMap,excludeGroupsMap,configuredDomains,isAllFileServerSelected,fileServerPropList,waadAccountsVsDetails,sessionLoginId,rb,"EDIT_TECHNICIAN");
        logger.log(Level.INFO,"Status message for the update technician (login id :"+groupID+" ) is : "+statusMessage);
        return statusMessage;
    }
    
    
     /**
      * Appends the layoutName of each non-empty object in templateDataObject to layoutNameStr,
      * comma-separated without spaces, and returns the new string. E.g. starting from empty,
      * [{layoutName: A}, {}, {layoutName: B}] gives A,B. Empty objects are skipped, and a
      * non-empty object without layoutName throws.
      */
     public static String setLayoutNameStr(JSONArray templateDataObject, String layoutNameStr) {
        JSONObject templateDetailsObj;
        for(int index = 0; index< templateDataObject.length(); index++){
            templateDetailsObj = (JSONObject)templateDataObject.get(index);
            if(templateDetailsObj.length() > 0){
                if(layoutNameStr.equals("")){
                    layoutNameStr = (String) templateDetailsObj.get("layoutName");
                }else{
                    layoutNameStr =  layoutNameStr + "," +templateDetailsObj.get("layoutName").toString();
                }
            }
        } return layoutNameStr;	
    }
    /**
     * Produces the short per-domain layout summary. Categories not flagged isAllSelected are
     * compared with every layout available to the admin login in configuredDomains, and flagged
     * when the selection covers them; if every checked flag is then true, it returns the bundle's
     * all text. Otherwise it joins the authorized layout names of loginId across categories,
     * returning - when none exist and truncating past 25 characters. Any exception also yields the
     * all text. Flags are set only on the locally parsed tree, so templateList is unchanged.
     */
    public static String getLayoutName(String templateList,AdventNetResourceBundle rb,Long loginId,String[] configuredDomains ,String  objectClass){
 try {
            JSONObject layoutsJSONObj = new JSONObject(templateList);
            JSONObject userLayoutsObj = (JSONObject)layoutsJSONObj.get("user");
            JSONObject userCreationTemplatesObj = (JSONObject)userLayoutsObj.get("creation");
            JSONObject userModificationTemplatesObj = (JSONObject)userLayoutsObj.get("modification");
            JSONObject groupLayoutsObj = (JSONObject)layoutsJSONObj.get("group");
            JSONObject groupCreationTemplatesObj = (JSONObject)groupLayoutsObj.get("creation");
            JSONObject groupModificationTemplatesObj = (JSONObject)groupLayoutsObj.get("modification");
            JSONObject computerLayoutsObj = (JSONObject)layoutsJSONObj.get("computer");
            JSONObject computerCreationTemplatesObj = (JSONObject)computerLayoutsObj.get("creation");
            JSONObject computerModificationTemplatesObj = (JSONObject)computerLayoutsObj.get("modification");
            JSONObject contactLayoutsObj = (JSONObject)layoutsJSONObj.get("contact");
            JSONObject contactCreationTemplatesObj = (JSONObject)contactLayoutsObj.get("creation");
            JSONObject contactModificationTemplatesObj = (JSONObject)contactLayoutsObj.get("modification");
            JSONObject ouLayoutsObj = (JSONObject)layoutsJSONObj.get("OU");
            JSONObject ouCreationTemplatesObj = (JSONObject)ouLayoutsObj.get("creation");
            JSONObject ouModificationTemplatesObj = (JSONObject)ouLayoutsObj.get("modification");
            JSONObject dlGroupLayoutsObj = (JSONObject)layoutsJSONObj.get("dlGroup");
            JSONObject dlGroupCreationTemplatesObj = (JSONObject)dlGroupLayoutsObj.get("creation");
            JSONObject sharedLayoutsObj = (JSONObject)layoutsJSONObj.get("shared");
            JSONObject sharedCreationTemplatesObj = (JSONObject)sharedLayoutsObj.get("creation");
            JSONObject sharedModificationTemplatesObj = (JSONObject)sharedLayoutsObj.get("modification");
            JSONObject linkedLayoutsObj = (JSONObject)layoutsJSONObj.get("linked");
            JSONObject linkedCreationTemplatesObj = (JSONObject)linkedLayoutsObj.get("creation");
            JSONObject roomLayoutsObj = (JSONObject)layoutsJSONObj.get("room");
            JSONObject roomCreationTemplatesObj = (JSONObject)roomLayoutsObj.get("creation");
            JSONObject roomModificationTemplatesObj = (JSONObject)roomLayoutsObj.get("modification");
            JSONObject equipmentLayoutsObj = (JSONObject)layoutsJSONObj.get("equipment");
            JSONObject equipmentCreationTemplatesObj = (JSONObject)equipmentLayoutsObj.get("creation");
            JSONObject equipmentModificationTemplatesObj = (JSONObject)equipmentLayoutsObj.get("modification");
            
            // Collects the categories not yet flagged, keyed by category id. It holds the live
            // nested objects, so setting isAllSelected on them below updates the parsed tree that
            // the later check reads.
            Hashtable<Long,JSONObject> templateObjVsCategoryId = new Hashtable<>();
            if(!((boolean)userCreationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.userCreationTemplateCategoryId,userCreationTemplatesObj);
            }
            if(!((boolean)userModificationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.userModificationTemplateCategoryId,userModificationTemplatesObj);
            }
            if(!((boolean)groupCreationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.groupCreationTemplateCategoryId,groupCreationTemplatesObj);
            }
            if(!((boolean)groupModificationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.groupModificationTemplateCategoryId,groupModificationTemplatesObj);
            }
            if(!((boolean)computerCreationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.computerCreationTemplateCategoryId,computerCreationTemplatesObj);
            }
            if(!((boolean)computerModificationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.computerModificationTemplateCategoryId,computerCreationTemplatesObj);
            }
            if(!((boolean)contactCreationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.contactCreationTemplateCategoryId,contactCreationTemplatesObj);
            }
            if(!((boolean)contactModificationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.contactModificationTemplateCategoryId,contactModificationTemplatesObj);
            }
            if(!((boolean)ouCreationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.ouCreationTemplateCategoryId,ouCreationTemplatesObj);
            }
            if(!((boolean)ouModificationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.ouModificationTemplateCategoryId,ouModificationTemplatesObj);
            }
            if(!((boolean)dlGroupCreationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId,dlGroupCreationTemplatesObj);
            }
            if(!((boolean)sharedCreationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId,sharedCreationTemplatesObj);
            }
            if(!((boolean)sharedModificationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId,sharedModificationTemplatesObj);
            }
            if(!((boolean)linkedCreationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId,linkedCreationTemplatesObj);
            }
            if(!((boolean)roomCreationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId,roomCreationTemplatesObj);
            }
            if(!((boolean)roomModificationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId,roomModificationTemplatesObj);
            }
            if(!((boolean)equipmentCreationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId,equipmentCreationTemplatesObj);
            }
            if(!((boolean)equipmentModificationTemplatesObj.get("isAllSelected"))){
                templateObjVsCategoryId.put(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId,equipmentModificationTemplatesObj);
            }
            
    
            Set<Long> keys = templateObjVsCategoryId.keySet();
            // For each collected category, loads the layouts the admin login can see in these
            // domains through the technician mapping tables and compares their ids with the
            // category's layoutList, whose layoutId values must be numeric. The break ends the
            // whole loop at the first category whose selection does not cover the available
            // layouts, so categories later in Hashtable order keep their flag unchanged.
            for(Long templateCategoryId:keys){
                JSONObject layoutDetailsObj = templateObjVsCategoryId.get(templateCategoryId);
                ArrayList<Properties> layoutList = FcTemplateAuthorization.getLayoutsForHDT(templateCategoryId, DelegationUtil.ADMIN_LOGIN_ID, configuredDomains,"","FcHDTtoAllLayoutMapping","FcHDTtoLayoutMapping","LOGIN_ID");
                ArrayList<Long> allLayoutIds = new ArrayList<>();
                for (Properties prop : layoutList) {
                    allLayoutIds.add(Long.parseLong(prop.get("LAYOUT_ID").toString()));
                }
                int totalSize = allLayoutIds.size();
                JSONArray jsonLayoutsList = layoutDetailsObj.getJSONArray("layoutList"); 
                ArrayList<Long> selectedLayoutIds = new ArrayList<>();
                for(int i=0;i<jsonLayoutsList.length();i++){
                    selectedLayoutIds.add(Long.parseLong(jsonLayoutsList.getJSONObject(i).get("layoutId").toString()));
                }
                allLayoutIds.retainAll(selectedLayoutIds);
                int intersectionSize = allLayoutIds.size();
                // totalSize above the selected count catches too few selections; totalSize
                // differing from the intersection catches an available layout that is absent from
                // the selection. E.g. available {1,2,3} with selected {1,2,3,4} gives 3, 4 and 3,
                // so the category is flagged; available {1,2,3} with selected {1,2} fails because
                // 3 > 2. Extra selected ids that are no longer available do not block flagging.
                if(totalSize> selectedLayoutIds.size()|| totalSize != intersectionSize){
                   break;
                }
                layoutDetailsObj.put("isAllSelected", true);
            }
            
            
            
            // The all text is returned only when every flag listed here is true after the pass
            // above; flags set in that loop count because they live on the same parsed objects.
            if((boolean)userCreationTemplatesObj.get("isAllSelected") && (boolean)userModificationTemplatesObj.get("isAllSelected") && (boolean)groupCreationTemplatesObj.get("isAllSelected") && (boolean)groupModificationTemplatesObj.get("isAllSelected") && (boolean)computerCreationTemplatesObj.get("isAllSelected") && (boolean)contactCreationTemplatesObj.get("isAllSelected") && (boolean)contactModificationTemplatesObj.get("isAllSelected") && (boolean)ouCreationTemplatesObj.get("isAllSelected") && (boolean)ouModificationTemplatesObj.get("isAllSelected") && (boolean)dlGroupCreationTemplatesObj.get("isAllSelected") && (boolean)sharedCreationTemplatesObj.get("isAllSelected") && (boolean)sharedModificationTemplatesObj.get("isAllSelected") && (boolean)roomCreationTemplatesObj.get("isAllSelected") && (boolean)roomModificationTemplatesObj.get("isAllSelected") && (boolean)equipmentCreationTemplatesObj.get("isAllSelected") && (boolean)equipmentModificationTemplatesObj.get("isAllSelected") && (boolean)linkedCreationTemplatesObj.get("isAllSelected")){
                return rb.getString("admp.common.text.all");
            }else{
                // Otherwise, fetches the authorized layouts of loginId per category in a fixed
                // order, starting with user creation and modification and ending with the OU
                // categories. getAuthorizedLayouts picks the group or user source by objectClass.
                // Each result must carry a layoutList array, and each call adds its names to the
                // running string through setLayoutNameStr.
                JSONObject templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.userCreationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                JSONArray userTemplateObj = (JSONArray)templateObj.get("layoutList");
                String layoutNameStr = "";
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.userModificationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.contactCreationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.contactModificationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                 layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.computerCreationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.computerModificationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.groupCreationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.groupModificationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.dlGroupCreationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.ouCreationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                templateObj = getAuthorizedLayouts(loginId,FcExecuteActionConstants.ouModificationTemplateCategoryId,rb,true,configuredDomains,objectClass);
                userTemplateObj = (JSONArray)templateObj.get("layoutList");
                layoutNameStr = setLayoutNameStr(userTemplateObj, layoutNameStr);
                // No authorized layout in any category gives the placeholder -.
                if(layoutNameStr.equals("")){
                    layoutNameStr = "-";
                }
                // Text longer than 25 characters keeps its first 25 plus ...; e.g.
                // Alpha,Beta,Gamma,Delta,Epsilon (29 characters) becomes
                // Alpha,Beta,Gamma,Delta,Ep...
                if(layoutNameStr.length()> 25){
                    layoutNameStr = layoutNameStr.substring(0,25) + "...";
                }
                return layoutNameStr;
            }
  
    } catch (Exception e) {
        e.printStackTrace();
    }
         // Any failure above, including an absent category key or a handler exception, is printed
         // and reported as the all text, the same result as a full selection.
         return rb.getString("admp.common.text.all");
	}
    /**
     * Chooses the layout source: a Group object class reads group authorizations; anything else
     * reads user authorizations, passing along the isDirectUser flag of id.
     */
    private static JSONObject getAuthorizedLayouts(Long id,Long templateCategoryId, AdventNetResourceBundle rb, Boolean isLayoutNameRequired,String[] configuredDomains , String objectClass){
                if(objectClass.equalsIgnoreCase("Group")){
                    return FcLayoutViewHandler.getAuthorizedLayoutsForGroup(id, templateCategoryId, rb, isLayoutNameRequired, configuredDomains); 
                }
                else{
                    Boolean isDirectUser = TechnicianDataHandler.isDirectUser(id);
                    return FcLayoutViewHandler.getAuthorizedLayouts(id, templateCategoryId, rb, isLayoutNameRequired, configuredDomains,isDirectUser); 
                }
    }
    /**
     * Flattens the OU lists of the submitted configuredDomains into one list. Each domain's list
     * is looked up in the bean's domainOUList by its DEFAULT_NAMING_CONTEXT, the key that
     * setUserDetails uses. An absent parameter gives an empty list, domains with an absent or
     * empty list contribute nothing, and duplicates across domains are kept.
     */
    private static ArrayList getOUList(DynaValidatorForm bean, HttpServletRequest request) throws Exception{
        ArrayList ouList = new ArrayList();
        Properties properties = null;
        String[] configuredDomains = request.getParameterValues("configuredDomains");
        Hashtable domainVsOUList = (Hashtable)bean.get("domainOUList");
        for(int i=0; (configuredDomains != null) && (i < configuredDomains.length);i++){
            String domainName = configuredDomains[i];
            properties = DomainUtil.getDomainDetails(domainName,"DOMAIN_NAME");
            String defaultNamingContext =properties.getProperty("DEFAULT_NAMING_CONTEXT");
            ArrayList<String> domainOUList=(ArrayList)domainVsOUList.get(defaultNamingContext);
            if((domainOUList != null) && (!domainOUList.isEmpty())){
                for(String ouName:domainOUList){
                    ouList.add(ouName);
                }
            }
        }
        return ouList;
    }
    
    /**
     * Builds a map from domain to role-id list, using parameters named admp_roles followed by the
     * domain name. With the AddOus module, it covers each product-configured domain that also
     * appears in configuredDomains, skipping domains without role values and dropping repeated
     * ids; e.g. admp_rolescorp = [5, 7, 5] gives corp: [5, 7]. Without the module, there is a
     * single entry for domainName, which may be an empty list and keeps repeats. Non-numeric ids
     * throw NumberFormatException to the caller.
     */
    private static Hashtable getDomainVsRoleId(String domainName,HttpServletRequest request) throws Exception{
        Hashtable domainVsRoleId= new Hashtable();
        Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("AddOus");
        String[] configuredDomains = request.getParameterValues("configuredDomains");
            if(errorId){
                ArrayList<Long> roleidsList = new ArrayList<>();
                ArrayList domainNamesList = DomainUtil.getConfiguredDomainNamesList();
                Collections.sort(domainNamesList);
                ArrayList selecteddomainsList = new ArrayList();
                for(int i=0; (configuredDomains != null) && (i < configuredDomains.length);i++){
                    selecteddomainsList.add(configuredDomains[i]);
                }
                if((domainNamesList != null) && (domainNamesList.size() > 0)){
                    for(int i=0; (domainNamesList != null) && (i < domainNamesList.size());i++){
                        String domain = (String)domainNamesList.get(i);
                        String admp_role = "admp_roles"+domain;
                        if(selecteddomainsList.contains(domain)){
                            String[] admp_roles = request.getParameterValues(admp_role);
                            if((admp_roles != null) && (admp_roles.length > 0)){
                                roleidsList = new ArrayList();
                                for(int j=0;(admp_roles != null) && (j < admp_roles.length);j++){
                                    if(!roleidsList.contains(Long.parseLong(admp_roles[j]))){
                                        roleidsList.add(Long.parseLong(admp_roles[j]));
                                    }
                                }
                                domainVsRoleId.put(domain, roleidsList);
                                
                            }
                        }
                    }
                }
            }else{
                ArrayList<Long> roleidsList = new ArrayList<>();
                String admp_role = "admp_roles"+domainName;
                String[] admp_roles = request.getParameterValues(admp_role);
                if(admp_roles != null){
                     roleidsList = new ArrayList();
                    for(int j=0;(admp_roles != null) && (j < admp_roles.length);j++){
                        roleidsList.add(Long.parseLong(admp_roles[j]));
                    }
                }
                domainVsRoleId.put(domainName, roleidsList);
            }
            return domainVsRoleId;
    }
    
    /**
     * Rebuilds per-account cloud details from parameters prefixed with each account name:
     * domaincheckbox, skuids, domainId, iamAppId and totaldomaincount, plus totalservicecount and
     * service for each SKU. domainId, iamAppId, totaldomaincount and each SKU's totalservicecount
     * must be present and numeric, otherwise a parse exception reaches the caller. Each account
     * maps to waadDomainId, iamAppId, totalDomainCount, licenseDetails, applyOURestriction and,
     * when the domain count is positive, waadDomainList.
     */
    private static Hashtable getWaadAccountsVsDetails(String[] waadAccountsList, HttpServletRequest request) throws Exception {
        Hashtable accountNameVsDetails = new Hashtable();
        String applyOURestrictionString = request.getParameter("applyOURestriction");
        // A single presence-only flag, read once and copied into every account's details.
        boolean applyOURestriction = (applyOURestrictionString != null)?true:false;
        if(waadAccountsList == null){
            waadAccountsList = new String[0];
        }
        for(String accountName : waadAccountsList){
            Hashtable details = new Hashtable();
            // An account with no checked domains gets an empty JSON array rather than null.
            String[] domainList = (request.getParameterValues(accountName+"domaincheckbox") == null) ? new String[0] : request.getParameterValues(accountName+"domaincheckbox");
            JSONArray waadDomainsList = new JSONArray();
            for(String waadDomain : domainList){
                waadDomainsList.put(waadDomain);
            }
            String[] accountSkuIds = request.getParameterValues(accountName+"skuids");
            String waadDomId = request.getParameter(accountName+"domainId");
            Long waadDomainId = Long.parseLong(waadDomId);
            String iamAppIdString = request.getParameter(accountName+"iamAppId");
            int iamAppId = Integer.parseInt(iamAppIdString);
            if(accountSkuIds == null){
                accountSkuIds = new String[0];
            }
            Hashtable accountSkuIdVsServices = new Hashtable();
            // Encodes each SKU's service choice as text: all services ticked gives All Services,
            // some gives a JSON array of names, and none gives []. E.g. totalservicecount 4 with
            // service values x and y gives ["x","y"], while four ticked values give All Services.
            for(String accountSkuId : accountSkuIds){
                Integer totalServicesCount = Integer.parseInt(request.getParameter(accountName+accountSkuId+"totalservicecount"));
                String[] selectedServices = request.getParameterValues(accountName+accountSkuId+"service");
                if(selectedServices != null){
                    if(selectedServices.length == totalServicesCount){
                        accountSkuIdVsServices.put(accountSkuId,"All Services");
                    }
                    else{
                        JSONArray servicesJSONArray = new JSONArray();
                        for(String service:selectedServices){
                            servicesJSONArray.put(service);
                        }
                        accountSkuIdVsServices.put(accountSkuId,servicesJSONArray.toString());
                    }
                }
                else{
                    accountSkuIdVsServices.put(accountSkuId,new JSONArray().toString());
                }
            }
            Integer totalDomainCount = Integer.parseInt(request.getParameter(accountName+"totaldomaincount"));
            details.put("waadDomainId", waadDomainId);
            details.put("iamAppId", iamAppId);
            // An account reporting zero domains gets no waadDomainList key at all, so the key's
            // absence marks that case.
            if(totalDomainCount > 0){
                details.put("waadDomainList", waadDomainsList);
            }
            details.put("totalDomainCount", totalDomainCount);
            details.put("licenseDetails", accountSkuIdVsServices);
            details.put("applyOURestriction",applyOURestriction);
            accountNameVsDetails.put(accountName, details);
        }    
        return accountNameVsDetails;
    }
    
    
    
    /**
     * Prepares request attributes for the self-service user listing page: the domain filter, a
     * domain list with an ALL entry appended, paging indices, the matching users and their total.
     * A domainFlatName of ALL, or none, means no filter and is echoed back as ALL in
     * ListingDomain. The full matching list is fetched here; the indices are only passed on as
     * attributes.
     */
    public static void setSelfServiceConfDetails(HttpServletRequest request, AdventNetResourceBundle rb) throws Exception {
	HttpSession session = request.getSession();
        String domainFlatName = null;
        if((request.getParameter("domainFlatName") != null) && !request.getParameter("domainFlatName").equals("ALL")){
            domainFlatName = request.getParameter("domainFlatName");
        }
        ArrayList domainList = HDTDomainHandler.getConfiguredList((Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"));
        Properties p = new Properties();
        p.put("DOMAIN_FLAT_NAME","ALL");
        // Appends the ALL pseudo-entry to the list returned by getConfiguredList, so it comes
        // after the real domains.
        domainList.add(p);
        String searchName = null;
        // Empty search text is treated the same as no search.
        if((request.getParameter("searchName") != null) && !request.getParameter("searchName").equals("")){
            searchName = request.getParameter("searchName");
        }
        Long recordsCount = null;
        String range = "25";
        if(request.getParameter("RANGE") != null){
            range = request.getParameter("RANGE");
        }
        long startIndex = 1;
        // RANGE must parse as a long; with no paging parameters, the window runs from 1 to 25.
        long endIndex = new Long(range).longValue();
        // FROM_INDEX and TO_INDEX replace the default window together; a FROM_INDEX without
        // TO_INDEX fails when the absent value is parsed.
        if(request.getParameter("FROM_INDEX") != null){
            startIndex = new Long(request.getParameter("FROM_INDEX")).longValue();
            endIndex = new Long(request.getParameter("TO_INDEX")).longValue();
        }
        request.setAttribute("range",range);
        request.setAttribute("domainList",domainList);
        request.setAttribute("FROM_INDEX",new Long(startIndex));
        request.setAttribute("TO_INDEX",new Long(endIndex));
        ArrayList selfServiceList = TechnicianHandler.getADMPUsers("SelfServiceUser",domainFlatName,searchName);
        // TOTAL_RECORDS is the size of the whole filtered list, not of one page.
        recordsCount = new Long(selfServiceList.size());
        if(domainFlatName == null){
            domainFlatName = "ALL";
        }
        request.setAttribute("ListingDomain",domainFlatName);
        request.setAttribute("selfServiceList",selfServiceList);        
        request.setAttribute("TOTAL_RECORDS",recordsCount);        
    }
    
     /**
      * JSON listing of self-service users. When isNavigate is true, the requested range is saved
      * as this login's default for the SelfServiceList view. Non-empty searchText is escaped for
      * database wildcard characters before use. domainFlatName stays null, so no domain filter
      * applies. The count and the page of range rows starting at startIndex are fetched
      * separately. Any exception, including an absent isNavigate, range or startIndex key, is
      * printed and the partly filled response is returned.
      */
     public static JSONObject getSelfServiceDetails(JSONObject reqParams, Long loginId, AdventNetResourceBundle rb) throws Exception {
        JSONObject responseObj = new JSONObject();
        try{
            String domainFlatName = null;
            boolean isNavigate = (boolean)reqParams.get("isNavigate");
            if(isNavigate){
                NavigateRangeUtil.setDefaultRange("SelfServiceList",reqParams.getInt("range"), loginId);
            }
            String searchText = "";
            if((reqParams.has("searchText")) && !((String)reqParams.get("searchText")).equals("")){
                searchText = (String)reqParams.get("searchText");
                searchText = DBUtil.escapeDBWildChars(searchText);
            }
            Integer range = reqParams.getInt("range");
            Integer startIndex = reqParams.getInt("startIndex");
            Integer count = TechnicianHandler.getADMPUsersCount("SelfServiceUser",domainFlatName,searchText,"HelpDeskTechnician");
            ArrayList selfServiceList = TechnicianHandler.getADMPUsers("SelfServiceUser",domainFlatName,searchText,startIndex,range);
            responseObj.put("count",count);
            responseObj.put("selfServAccounts", FcJSONUtility.listToJSONArray(selfServiceList));
        } catch (Exception e) {
            e.printStackTrace();
        }     
        return responseObj;
   }
    
    
    
     /**
      * Maps each OU distinguished name to the short name that StrUtil.getNameFromDN derives from
      * it. ouList must be non-null and hold strings; repeated DNs collapse into one entry.
      */
     public static Hashtable getOUDetails(ArrayList ouList) throws Exception{
        Hashtable ouDetails = new Hashtable();
        for(int i=0;i<ouList.size();i++){
            String ouDN = (String)ouList.get(i);
            ouDetails.put(ouDN,StrUtil.getNameFromDN(ouDN));
        }
        return ouDetails;
    }
     /**
      * Same conversion for a list of DN lists, keeping the outer order with one map per inner
      * list; e.g. [[dn1, dn2], [dn3]] gives a map of dn1 and dn2 to their names, followed by a map
      * for dn3. ouList and every inner list must be non-null.
      */
     public static ArrayList getOUDetailsAsArrayList(ArrayList ouList) throws Exception{
        ArrayList ouDetails = new ArrayList();
        for(int i=0;i<ouList.size();i++){
            Hashtable RowOUDetails = new Hashtable();
            ArrayList RowOUList = (ArrayList)ouList.get(i);
           for(int j=0;j<RowOUList.size();j++){
                String ouDN = (String)RowOUList.get(j);
                RowOUDetails.put(ouDN,StrUtil.getNameFromDN(ouDN));
            }
            ouDetails.add(RowOUDetails);
        }
        return ouDetails;
     }
     
    /**
     * JSON counterpart of setUserDetails. Unlike the form version, it turns OU lists into
     * DN-to-name maps and translates NAME through the bundle. It also adds the session
     * technician's authorized domains, ADMP_ORCH_TEMPLATE_DETAILS as OrchTemplateList,
     * ADVANCED_SETTINGS, and cloud-account display JSON built by getWAADAccountDetails.
     * ADMP_ORCH_TEMPLATE_DETAILS must be valid JSON text.
     */
    public static JSONObject getUserDetails(HttpServletRequest request ,Hashtable hash ,AdventNetResourceBundle rb) throws Exception{
        JSONObject responseObj = new JSONObject();
        ArrayList<String> configuredDomainList = (ArrayList)hash.get("ADMP_CONFIGURED_DOMAINS");
        Hashtable ouDetails = (Hashtable)hash.get("ADMP_OU_DETAILS");
        Hashtable domainVsOUList = new Hashtable();
        HttpSession session = request.getSession();
        for(String domain : configuredDomainList){
            Properties properties = DomainUtil.getDomainDetails(domain,"DOMAIN_NAME");
            String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");
            ArrayList domainOuDetails = (ArrayList)ouDetails.get(domain);
            // Each domain's OU list becomes a DN-to-name map under its naming context; a domain
            // with no entry in ADMP_OU_DETAILS throws inside getOUDetails.
            domainVsOUList.put(defaultNamingContext,getOUDetails(domainOuDetails));
        }
        String domainName = (String)hash.get("DOMAIN_NAME");
        Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("AddOus");
            if(errorId == false){
                if(domainName.equalsIgnoreCase("ADManager Plus Authentication"))
                   domainName=DomainUtil.getDefaultDomain();
            }
        String objectClass="User";
        if(request.getParameter("classType") !=null)
        objectClass = request.getParameter("classType");
        Hashtable credentials = (Hashtable)hash.get("ADMIN_CREDENTIAL");
        String templateList = (String)hash.get("ADMP_TEMPLATE_DETAILS");
        ArrayList<String> allDomains = DomainUtil.getConfiguredDomainNamesList();
        // When the loginID parameter is absent, the loginID request attribute must be set; either
        // way the value must parse as a long.
        String loginId = (request.getParameter("loginID") != null) ? request.getParameter("loginID") : request.getAttribute("loginID").toString();
        templateList = addLayouIdsOfAllSelectedTemplateCategories(Long.parseLong(loginId), objectClass, templateList, allDomains, rb);
        
        String orchTemplateList = (String)hash.get("ADMP_ORCH_TEMPLATE_DETAILS");
        // domainList reflects the domains the session technician may use for the technician
        // action, not the edited technician's own domains.
        responseObj.put("domainList",HDTDomainHandler.getAuthorizedDomainArrayForUser(request, DelegationUtil.TECHNICIAN_ACTION_ID));
        
        responseObj.put("description", rb.getString((String)hash.get("DESCRIPTION")));
        responseObj.put("emailAddress", hash.get("EMAIL_ADDRESS"));
        responseObj.put("configuredDomains", FcJSONUtility.listToJSONArray(configuredDomainList));
        responseObj.put("domainName",domainName);
        responseObj.put("userNameString",rb.getString((String)hash.get("NAME")));
        responseObj.put("userDN",hash.get("NAME"));
        responseObj.put("objectClass", objectClass);
        responseObj.put("domainOUList", FcJSONUtility.mapToJSONObject(domainVsOUList));
        responseObj.put("domainVsRoleID", FcJSONUtility.mapToJSONObject((Hashtable)hash.get("DOMAIN_ROLE_ID")));
        responseObj.put("UserDomainName", hash.get("DOMAIN_NAME"));
        responseObj.put("adminCredential", FcJSONUtility.mapToJSONObject(credentials));
        responseObj.put("templateList", new JSONObject(templateList));
        responseObj.put("OrchTemplateList", new JSONObject(orchTemplateList));
        responseObj.put("appendIncludedExcludedGroupOU", (String)hash.get("APPEND_GROUPS"));
        responseObj.put("includeGroupsMap",FcJSONUtility.mapToJSONObject((HashMap)hash.get("INCLUDE_GROUP")));
        responseObj.put("excludeGroupsMap", FcJSONUtility.mapToJSONObject((HashMap)hash.get("EXCLUDE_GROUP")));
        responseObj.put("rolesList", FcJSONUtility.listToJSONArray(HelpDeskRoleHandler.getHelpDeskRoles(rb)));
        Hashtable waadAccountDetails = (Hashtable)hash.get("WAAD_ACCOUNT_DETAILS");
        removeUnAuthorizedAccountDetails(waadAccountDetails,(ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT"));
        // After pruning, the account Hashtables are reshaped for display. isBulkEdit false adds
        // summaryDetails and keeps the stored domain and service selections. The reshaping alters
        // the Hashtables inside hash, so those Hashtables cannot go through getWAADAccountDetails
        // a second time.
        responseObj.put("WAADDomainList", getWAADAccountDetails(waadAccountDetails, rb,false));
        
        Hashtable domainVsFirstLayoutName = new Hashtable();
        if(objectClass.equalsIgnoreCase("Group")){
            for(String domain:allDomains){
                String firstLayoutName = getLayoutName(templateList, rb, Long.parseLong(loginId),new String[]{domain},"Group");
                domainVsFirstLayoutName.put(domain,firstLayoutName);
            }
        }
        else{
            for(String domain:allDomains){
                String firstLayoutName = getLayoutName(templateList, rb, Long.parseLong(loginId),new String[]{domain},"User");
                domainVsFirstLayoutName.put(domain,firstLayoutName);
            }
            // Same excludeFromADMPGroup rule as the form version: only the user branch sets it,
            // forced to true for logins that are not direct users.
            if(!TechnicianDataHandler.isDirectUser(Long.parseLong(loginId))){
                  responseObj.put("excludeFromADMPGroup", new String("true"));
            } else {
                responseObj.put("excludeFromADMPGroup", hash.get("EXCLUDE_FROM_ADMP_GROUP")); 
            }
        }
        
        responseObj.put("firstLayoutName", FcJSONUtility.mapToJSONObject(domainVsFirstLayoutName));
        responseObj.put("fileServerListHash", FcJSONUtility.mapToJSONObject((Hashtable)hash.get("fileServerListHash")));
        // advancedSettings appears only in the JSON responses, not on the form bean.
        responseObj.put("advancedSettings", FcJSONUtility.mapToJSONObject((Hashtable)hash.get("ADVANCED_SETTINGS")));
        
        return responseObj;
    }
    
    /**
     * Variant of getUserDetails for OU-based delegation, where each domain holds a list of OU
     * lists instead of one flat list. It adds each domain's excluded child OU lists under
     * domainVsExcludeChildOUList and the per-domain exclude flags under domainVsIsExcludeChildOU.
     * It also narrows configuredDomains to the session technician's authorized domains. Both
     * EXCLUDE_CHILD_OU_LIST and ADMP_OU_DETAILS must hold an entry for every configured domain, or
     * getOUDetailsAsArrayList throws.
     */
    public static JSONObject getOUBasedUserDetails(HttpServletRequest request ,Hashtable hash ,AdventNetResourceBundle rb) throws Exception{
        JSONObject responseObj = new JSONObject();
        ArrayList<String> configuredDomainList = (ArrayList)hash.get("ADMP_CONFIGURED_DOMAINS");
        Hashtable ouDetails = (Hashtable)hash.get("ADMP_OU_DETAILS");
        Hashtable excludeouDetails = (Hashtable)hash.get("EXCLUDE_CHILD_OU_LIST");
        Hashtable domainVsOUList = new Hashtable();
        Hashtable domainVsExcludedOUList = new Hashtable();
        HttpSession session = request.getSession();
        for(String domain : configuredDomainList)
        {
            Properties properties = DomainUtil.getDomainDetails(domain,"DOMAIN_NAME");
            String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");
            ArrayList domainOuDetails = (ArrayList)ouDetails.get(domain);
            ArrayList domainVsExcludedOUDetails = (ArrayList)excludeouDetails.get(domain);
            domainVsOUList.put(defaultNamingContext,getOUDetailsAsArrayList(domainOuDetails));
            domainVsExcludedOUList.put(defaultNamingContext,getOUDetailsAsArrayList(domainVsExcludedOUDetails));
        }
        String domainName = (String)hash.get("DOMAIN_NAME");
        Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("AddOus");
            if(errorId == false){
                if(domainName.equalsIgnoreCase("ADManager Plus Authentication"))
                   domainName=DomainUtil.getDefaultDomain();
            }
        String objectClass="User";
        if(request.getParameter("classType") !=null)
        objectClass = request.getParameter("classType");
        Hashtable credentials = new Hashtable();
        credentials = (Hashtable)hash.get("ADMIN_CREDENTIAL");
        String templateList = (String)hash.get("ADMP_TEMPLATE_DETAILS");
        ArrayList<String> allDomains = DomainUtil.getConfiguredDomainNamesList();
        String loginId = (request.getParameter("loginID") != null) ? request.getParameter("loginID") : request.getAttribute("loginID").toString();
        templateList = addLayouIdsOfAllSelectedTemplateCategories(Long.parseLong(loginId), objectClass, templateList, allDomains, rb);
        responseObj.put("domainList",HDTDomainHandler.getAuthorizedDomainArrayForUser(request, DelegationUtil.TECHNICIAN_ACTION_ID));
        String orchTemplateList = (String)hash.get("ADMP_ORCH_TEMPLATE_DETAILS");

        responseObj.put("description", rb.getString((String)hash.get("DESCRIPTION")));
        responseObj.put("emailAddress", hash.get("EMAIL_ADDRESS"));
        // retainAll edits the list stored in hash, so any other holder of hash also sees the
        // narrowed list.
        configuredDomainList.retainAll(DomainUtil.getAuthorizedDomainList(request, DelegationUtil.TECHNICIAN_ACTION_ID));
        responseObj.put("configuredDomains", FcJSONUtility.listToJSONArray(configuredDomainList));
        responseObj.put("domainName",domainName);
        responseObj.put("userNameString",rb.getString((String)hash.get("NAME")));
        responseObj.put("userDN",hash.get("NAME"));
        responseObj.put("objectClass", objectClass);
        responseObj.put("domainOUList", FcJSONUtility.mapToJSONObject(domainVsOUList));
        responseObj.put("domainVsRoleID", FcJSONUtility.mapToJSONObject((Hashtable)hash.get("DOMAIN_ROLE_ID")));
        responseObj.put("UserDomainName", hash.get("DOMAIN_NAME"));
        
        // Excluded child OU lists use the same naming-context keys and list-of-maps shape as
        // domainOUList.
        responseObj.put("domainVsExcludeChildOUList",FcJSONUtility.mapToJSONObject(domainVsExcludedOUList));
        responseObj.put("domainVsIsExcludeChildOU", FcJSONUtility.mapToJSONObject((Hashtable)hash.get("EXCLUDE_CHILD_OU_DETAILS")));
        
        responseObj.put("adminCredential", FcJSONUtility.mapToJSONObject(credentials));
        responseObj.put("templateList", new JSONObject(templateList));
        responseObj.put("OrchTemplateList", new JSONObject(orchTemplateList));
        responseObj.put("appendIncludedExcludedGroupOU",(String)hash.get("APPEND_GROUPS"));
        responseObj.put("includeGroupsMap",FcJSONUtility.mapToJSONObject((HashMap)hash.get("INCLUDE_GROUP")));
        responseObj.put("excludeGroupsMap", FcJSONUtility.mapToJSONObject((HashMap)hash.get("EXCLUDE_GROUP")));
        responseObj.put("rolesList", FcJSONUtility.listToJSONArray(HelpDeskRoleHandler.getHelpDeskRoles(rb)));
        Hashtable waadAccountDetails = (Hashtable)hash.get("WAAD_ACCOUNT_DETAILS");
        removeUnAuthorizedAccountDetails(waadAccountDetails,(ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT"));
        responseObj.put("WAADDomainList", getWAADAccountDetails(waadAccountDetails, rb,false));
        
        Hashtable domainVsFirstLayoutName = new Hashtable();
        if(objectClass.equalsIgnoreCase("Group")){
            for(String domain:allDomains){
                String firstLayoutName = getLayoutName(templateList, rb, Long.parseLong(loginId),new String[]{domain},"Group");
                domainVsFirstLayoutName.put(domain,firstLayoutName);
            }
        }
        else{
            for(String domain:allDomains){
                String firstLayoutName = getLayoutName(templateList, rb, Long.parseLong(loginId),new String[]{domain},"User");
                domainVsFirstLayoutName.put(domain,firstLayoutName);
            }
            if(!TechnicianDataHandler.isDirectUser(Long.parseLong(loginId))){
                  responseObj.put("excludeFromADMPGroup", new String("true"));
            } else {
                responseObj.put("excludeFromADMPGroup", hash.get("EXCLUDE_FROM_ADMP_GROUP")); 
            }
        }
        
        responseObj.put("firstLayoutName", FcJSONUtility.mapToJSONObject(domainVsFirstLayoutName));
        responseObj.put("fileServerListHash", FcJSONUtility.mapToJSONObject((Hashtable)hash.get("fileServerListHash")));
        responseObj.put("advancedSettings", FcJSONUtility.mapToJSONObject((Hashtable)hash.get("ADVANCED_SETTINGS")));
        
        return responseObj;
    }
    
    /**
     * Reshapes per-account cloud Hashtables into display JSON, editing them in place. Each account
     * gets WaadDomainName, a WaadSelectedDomainsHash replaced by a domain list plus summary
     * string, and for iamAppId 3 a licenseServiceHash; its two raw licence hashes are removed. The
     * replaced domain map no longer holds Boolean flags, so the same Hashtable cannot be passed in
     * twice. isBulkEdit marks every domain and licence unselected and skips summaryDetails.
     * Exceptions are printed and a partial object is returned.
     */
    public static JSONObject  getWAADAccountDetails(Hashtable waadDomainsHash,AdventNetResourceBundle rb,boolean isBulkEdit){
        JSONObject waadAccountDetails = new JSONObject();
        try{
            if(!isBulkEdit){
                Hashtable summaryDetails = HelpdeskUtil.getIamAppIdVsSummaryDetails(waadDomainsHash,rb);
                waadAccountDetails.put("summaryDetails", FcJSONUtility.mapToJSONObject(summaryDetails));
            }
            ArrayList o365SelectedDomains = new ArrayList(); 
            ArrayList gSuiteSelectedDomains = new ArrayList(); 
            boolean applyOURestriction = false;
            Enumeration e = waadDomainsHash.keys();
            while(e.hasMoreElements()){
                String waadAccount = (String)e.nextElement();
                Hashtable waadAccountProps = (Hashtable)waadDomainsHash.get(waadAccount);
                // Each account's key is copied into its props as WaadDomainName, the field the
                // JSON save path matches submitted account names against.
                waadAccountProps.put("WaadDomainName", waadAccount);
                Boolean isWaadAccountSelected = (Boolean)waadAccountProps.get("isWaadAccountSelected");
                int iamAppId = (Integer)waadAccountProps.get("iamAppId");
                // applyOURestriction is true when any account's ApplyOURestriction is true. Every
                // account must carry that Boolean, otherwise unboxing throws and the catch returns
                // what was built so far.
                applyOURestriction = applyOURestriction || (Boolean)waadAccountProps.get("ApplyOURestriction");
                Hashtable waadSelectedDomainsHash = (Hashtable)waadAccountProps.get("WaadSelectedDomainsHash");
                Enumeration e1 = waadSelectedDomainsHash.keys();
                String selectedDomainListString = "";
                ArrayList waadDomainsList = new ArrayList();
                ArrayList selectedWaadDomainList = new ArrayList();
                int count = 0;
                while(e1.hasMoreElements()){
                    String domain = (String)e1.nextElement();
                    Hashtable domainHash = new Hashtable();
                    domainHash.put("name", domain);
                    // Outside bulk edit, an unselected account has every domain marked selected
                    // before display. In bulk edit, every domain is marked unselected, overriding
                    // the stored flags. These writes land in the stored domain map before it is
                    // replaced below.
                    if(!isWaadAccountSelected && !isBulkEdit){
                        waadSelectedDomainsHash.put(domain, true);
                    }
                    if(isBulkEdit){
                        waadSelectedDomainsHash.put(domain, false);
                    }
                    if((Boolean)waadSelectedDomainsHash.get(domain)){
                        count++;
                        domainHash.put("selected", true);
                        // Builds the comma-separated summary and, after each append, cuts anything
                        // past 25 characters to 23 plus ..., so later domains are appended to an
                        // already shortened string. E.g. alpha.example.com followed by
                        // beta.example.com gives alpha.example.com, beta... (26 characters).
                        if(selectedDomainListString.length() > 0){
                            selectedDomainListString = selectedDomainListString + ", ";
                        }
                        selectedDomainListString = selectedDomainListString + domain;
                        if(selectedDomainListString.length() > 25){
                            selectedDomainListString = selectedDomainListString.substring(0,23)+"...";
                        }
                    }
                    else{
                        domainHash.put("selected", false);
                    }
                    waadDomainsList.add(domainHash);
                }
                // The summary becomes the all text when every domain is selected, including an
                // account with no domains at all (0 of 0), or when the account is unselected
                // outside bulk edit. The placeholder - appears only when at least one domain
                // exists and none is selected.
                if(count == waadDomainsList.size() || (!isWaadAccountSelected && !isBulkEdit)){
                    selectedDomainListString = rb.getString("admp.common.text.all");
                }
                if(selectedDomainListString.length() == 0){
                    selectedDomainListString = "-";
                }
                Hashtable waadSelDomainsHash = new Hashtable();
                waadSelDomainsHash.put("waadDomainsList",waadDomainsList);
                waadSelDomainsHash.put("selectedDomainListString",selectedDomainListString);
                waadAccountProps.put("WaadSelectedDomainsHash", waadSelDomainsHash);
                //Preparing license details
                if(iamAppId == 3){//o365
                    // Licence display for iamAppId 3. noLicenseAvailable stays true unless some
                    // SKU is not fully hidden. If either raw licence hash is absent, licenses
                    // stays empty and licenseString stays empty text rather than -.
                    boolean noLicenseAvailable = true;
                    String licenseString = "";
                    ArrayList licenses = new ArrayList();
                    Hashtable accSkuIdVsAccSkuDetails =(Hashtable)waadAccountProps.get("SelectedLicenseServiceHash");
                    Hashtable accSkuIdVsAccSkuCountDetails = (Hashtable)waadAccountProps.get("SelectedLicenseServiceCountHash");
                    if(accSkuIdVsAccSkuDetails == null || accSkuIdVsAccSkuCountDetails == null){
                        noLicenseAvailable = true;
                    }
                    else{
                        Enumeration skuIds = accSkuIdVsAccSkuDetails.keys();
                        while(skuIds.hasMoreElements()){
                            String accountSkuId = (String)skuIds.nextElement();
                            String accountSkuDispName = O365MgmtHandler.getDispNameForWAADAccountSKU(accountSkuId);    
                            Hashtable servicesVsIsSelectedHash = (Hashtable)accSkuIdVsAccSkuDetails.get(accountSkuId);
                            Hashtable servicesVsCountDetails = (Hashtable)accSkuIdVsAccSkuCountDetails.get(accountSkuId);
                            Integer totalServicesCount = (Integer)servicesVsCountDetails.get("TotalServicesCount");
                            Boolean isNoServicesSelected = (Boolean)servicesVsCountDetails.get("NoServicesSelected");
                            ArrayList tenantTypeServices = (ArrayList)servicesVsCountDetails.get("TenantTypeServices");
                            String unAuthorizedServices = (String)servicesVsCountDetails.get("UnAuthorizedServices");
                            // A SKU marked All Services by removeUnAuthorizedAccountDetails is
                            // left out entirely; any other SKU clears noLicenseAvailable.
                            if(unAuthorizedServices != null && unAuthorizedServices.equalsIgnoreCase("All Services")){
                                continue;
                            }
                            else{
                                noLicenseAvailable = false;
                            }
                            // licenseString lists a SKU's display name unless the SKU has no
                            // services selected on a selected account, or this is a bulk edit; in
                            // those cases the first branch adds nothing. Past 45 characters the
                            // text is cut to 42 plus ...
                            if((isNoServicesSelected && isWaadAccountSelected) || isBulkEdit){
                            }
                            else{
                                if(!licenseString.equals("")){
                                    licenseString = licenseString+", ";
                                }
                                licenseString = licenseString + rb.getString(accountSkuDispName);
                                if(licenseString.length() > 45){
                                    licenseString = licenseString.substring(0,42) + "...";
                                }
                            }
                            boolean isLicenseSelected = false;
                            Hashtable license = new Hashtable();
                            license.put("accountSkuId", accountSkuId);
                            license.put("accountSkuDispName", rb.getString(accountSkuDispName));
                            // The same condition marks the licence unselected; isLicenseSelected
                            // then decides how its services are marked below.
                            if((isNoServicesSelected && isWaadAccountSelected) || isBulkEdit){
                                license.put("isSelected", false);
                            }
                            else{
                                license.put("isSelected", true);
                                isLicenseSelected = true;
                            }
                            ArrayList serviceList = new ArrayList();
                            Enumeration services = servicesVsIsSelectedHash.keys();
                            while(services.hasMoreElements()){
                                String serviceName = (String)services.nextElement();
                                // Services named in the SKU's UnAuthorizedServices JSON array are
                                // hidden; CommonUtil.contains checks membership in the parsed
                                // array.
                                if(unAuthorizedServices != null && (unAuthorizedServices.equalsIgnoreCase("All Services") || CommonUtil.contains(new JSONArray(unAuthorizedServices), serviceName))){
                                    continue;
                                }
                                String serviceDispName = rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan(serviceName));
                                Hashtable servProp = new Hashtable();
                                servProp.put("serviceName", serviceName);
                                servProp.put("serviceDispName", serviceDispName);
                                // A service shows as selected when its stored flag is true and the
                                // licence is selected, or for any service of an unselected account
                                // outside bulk edit; the stored flag must be a Boolean.
                                if(((Boolean)servicesVsIsSelectedHash.get(serviceName) && isLicenseSelected) || (!isBulkEdit && !isWaadAccountSelected)){
                                    servProp.put("isSelected", true);
                                }
                                else{
                                    servProp.put("isSelected", false);
                                }
                                serviceList.add(servProp);
                            }
                            ArrayList tenantTypeServList = new ArrayList();
                            // Tenant-type services are always listed and follow the licence's
                            // selected state; TenantTypeServices must be a non-null list of names.
                            for(String serviceName : (ArrayList<String>)tenantTypeServices){
                                String serviceDispName = rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan(serviceName));
                                Hashtable servProp = new Hashtable();
                                servProp.put("serviceName", serviceName);
                                servProp.put("serviceDispName", serviceDispName);
                                servProp.put("isSelected", isLicenseSelected);
                                tenantTypeServList.add(servProp);
                            }
                            license.put("serviceList", serviceList);
                            license.put("tenantTypeServList", tenantTypeServList);
                            // totalservicecount travels with each licence so that the JSON
                            // getWaadAccountsVsDetails can later decide whether a submitted
                            // selection means All Services.
                            license.put("totalservicecount", totalServicesCount);
                            licenses.add(license);
                        }
                        if(licenseString.length() == 0){
                            licenseString = "-";
                        }
                    }
                    Hashtable licenseServiceHash = new Hashtable();
                    licenseServiceHash.put("noLicenseAvailable", noLicenseAvailable);
                    licenseServiceHash.put("licenseString",licenseString);
                    licenseServiceHash.put("licenses", licenses);
                    waadAccountProps.put("licenseServiceHash",licenseServiceHash);
                }
                // The raw licence hashes are dropped for every account, so only the display form
                // reaches the JSON.
                waadAccountProps.remove("SelectedLicenseServiceCountHash");
                waadAccountProps.remove("SelectedLicenseServiceHash");
                // iamAppId 2 goes to the second output array; every other id, including 3, goes to
                // the first.
                if(iamAppId == 2){
                    gSuiteSelectedDomains.add(waadAccountProps);
                }
                else{
                    o365SelectedDomains.add(waadAccountProps);
                }
            }
            waadAccountDetails.put("o365Domains",FcJSONUtility.listToJSONArray(o365SelectedDomains));
            waadAccountDetails.put("gSuiteDomains",FcJSONUtility.listToJSONArray(gSuiteSelectedDomains));
            waadAccountDetails.put("applyOURestriction",applyOURestriction);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return waadAccountDetails;
    }
    /**
     * Reverses getWAADAccountDetails for the JSON save paths. From the account names the client
     * kept and the display JSON it sent back, it rebuilds the same per-account Hashtable shape as
     * the request-based overload. applyOURestriction must be present in waadAccountDetails even
     * when no accounts are listed, because it is read before the empty check. Names with no
     * matching account are skipped.
     */
    public static Hashtable getWaadAccountsVsDetails(JSONArray waadAccountsList, JSONObject waadAccountDetails) throws Exception {
        Hashtable accountNameVsDetails = new Hashtable();
        boolean applyOURestriction = (boolean)waadAccountDetails.get("applyOURestriction");
        if(waadAccountsList == null || waadAccountsList.length() == 0){
            return accountNameVsDetails;
        }
        for(int i = 0; i < waadAccountsList.length(); i++){
            String accountName = (String) waadAccountsList.get(i);
            JSONObject waadAccount = null;
            JSONArray o365Accounts = (JSONArray) waadAccountDetails.get("o365Domains");
            JSONArray gSuiteAccounts = (JSONArray) waadAccountDetails.get("gSuiteDomains");
            // Names are matched ignoring case against WaadDomainName in both arrays; the last
            // match wins, so an entry in the second array overrides one with the same name in the
            // first.
            for(int j = 0; j < o365Accounts.length(); j++){
                JSONObject account = (JSONObject) o365Accounts.get(j);
                String waadDomainName = account.getString("WaadDomainName");
                if(waadDomainName.equalsIgnoreCase(accountName)){
                    waadAccount = account;
                }
            }
            for(int j = 0; j < gSuiteAccounts.length(); j++){
                JSONObject account = (JSONObject) gSuiteAccounts.get(j);
                String waadDomainName = account.getString("WaadDomainName");
                if(waadDomainName.equalsIgnoreCase(accountName)){
                    waadAccount = account;
                }
            }
            if(waadAccount != null){
                Hashtable details = new Hashtable();
                // WaadDomainId is parsed from its string form, so it may arrive as a number or as
                // text; iamAppId and TotalWaadDomainCount are cast and must already be integers.
                details.put("waadDomainId", Long.parseLong(waadAccount.get("WaadDomainId").toString()));
                details.put("iamAppId", (int) waadAccount.get("iamAppId"));
                JSONArray waadDomainsList = new JSONArray();
                Integer totalDomainCount = (int) waadAccount.get("TotalWaadDomainCount");
                JSONObject domainHash = (JSONObject) waadAccount.get("WaadSelectedDomainsHash");
                JSONArray waadDomains = (JSONArray)domainHash.get("waadDomainsList");
                // Only domains whose selected flag is true are kept, and, as in the request
                // overload, the list is attached only when TotalWaadDomainCount is positive.
                for(int j = 0; j < waadDomains.length(); j++){
                    JSONObject waadDomain = (JSONObject) waadDomains.get(j);
                    if((boolean)waadDomain.get("selected")){
                        waadDomainsList.put(waadDomain.getString("name"));
                    }
                }
                if(totalDomainCount > 0){
                    details.put("waadDomainList", waadDomainsList);
                }
                details.put("totalDomainCount", totalDomainCount);
                Hashtable accountSkuIdVsServices = new Hashtable();
                if(waadAccount.has("licenseServiceHash")){
                    JSONObject licenseServiceHash = (JSONObject) waadAccount.get("licenseServiceHash");
                    JSONArray licenses = (JSONArray)licenseServiceHash.get("licenses");
                    for(int j = 0; j < licenses.length(); j++){
                        JSONObject license = (JSONObject) licenses.get(j);
                        String accountSkuId = license.getString("accountSkuId");
                        Integer totalservicecount = (int) license.get("totalservicecount");
                        JSONArray serviceList = license.getJSONArray("serviceList");
                        JSONArray tenantTypeServList = license.getJSONArray("tenantTypeServList");
                        JSONArray servicesJSONArray = new JSONArray();
                        for(int k = 0; k < serviceList.length(); k++){
                            JSONObject service = (JSONObject) serviceList.get(k);
                            if((boolean)service.get("isSelected")){
                                servicesJSONArray.put(service.getString("serviceName"));
                            }
                        }
                        JSONArray tenantTypeServJSONArray = new JSONArray();
                        for(int k = 0; k < tenantTypeServList.length(); k++){
                            JSONObject service = (JSONObject) tenantTypeServList.get(k);
                            if((boolean)service.get("isSelected")){
                                tenantTypeServJSONArray.put(service.getString("serviceName"));
                            }
                        }

                        // A licence counts as All Services when selected regular services plus
                        // selected tenant-type services equal totalservicecount; otherwise only
                        // the regular names are stored. E.g. a total of 5 with 3 regular and 2
                        // tenant-type selected gives All Services, while 2 and 2 gives the two
                        // regular names.
                        if((servicesJSONArray.length() + tenantTypeServJSONArray.length()) == totalservicecount){
                              accountSkuIdVsServices.put(accountSkuId , "All Services");
                        }
                        else{
                            accountSkuIdVsServices.put(accountSkuId , servicesJSONArray.toString());
                        }
                    }
                }
                details.put("licenseDetails", accountSkuIdVsServices);
                details.put("applyOURestriction",applyOURestriction);
                accountNameVsDetails.put(accountName, details);
            }
        }    
        return accountNameVsDetails;
    }
    
 
    
    /**
     * JSON save for a technician, fed by the params and technicianId parameters. A technician
     * editing its own login gets a localized refusal. Submitted domains the session technician is
     * not configured for are dropped, and if none remain a plain Exception is thrown after a
     * SEVERE log. The remaining fields are converted from params and passed to one of two
     * TechnicianHandler.updateHelpDeskTechnician overloads, chosen by the OU-based delegation
     * switch. The built-in admin login gets the cannot-modify alert.
     */
    public static String updateHelpDeskTechnician(HttpServletRequest request,AdventNetResourceBundle rb) throws Exception{
        String statusMessage=rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg.success_updated_helpdesk_technician");
        Locale locale = request.getLocale();
        HttpSession session = request.getSession();
        Long sessionLoginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        JSONObject params = new JSONObject(request.getParameter("params"));
        Long technicianId = Long.parseLong(request.getParameter("technicianId"));
        String technicianObjectClass = request.getParameter("objectClass");
        // The refusal comes before any params field is read, although params must still parse as
        // JSON on the line above.
        if(sessionLoginId.equals(technicianId)){
            logger.log(Level.INFO, "The technician cannot update delegation settings of self"+sessionLoginId);
            return DWRUtil.getMessageString("admp.deleg.hdt_deleg.mod_hdt.alert_u_cant_edit_ur_own_account", "", locale);
        }

        // The session technician's own domain names act as the allow-list for the submitted
        // domains.
        ArrayList<String> sessiontechConfiguredDomains = HDTDomainHandler.getDomainNamesList(sessionLoginId, false);
        JSONArray domains = params.getJSONArray("configuredDomains"); 
        // Walks indexes from the end so that a removal does not shift the indexes still to be
        // visited; e.g. [a, b, c] with b unauthorized removes index 1 and then checks index 0.
        for(int i=domains.length()-1;i>=0;i--){
            String domainName= domains.getString(i);
            if(!sessiontechConfiguredDomains.contains(domainName)){
                domains.remove(i);
            }
        }
        // An empty domain set after filtering aborts the save with a bare Exception rather than a
        // status message.
        if(domains.length() == 0){
            logger.log(Level.SEVERE, "Configured configurable domains is zero");
            throw new Exception();
        }
        String[] configuredDomains = new String[domains.length()];
        for(int i=0;i<domains.length();i++){
            configuredDomains[i]= domains.getString(i);
        }
        Hashtable adminCredential = new Hashtable();
        if ( configuredDomains != null ){
            adminCredential = FcJSONUtility.JSONObjectToHash(params.getJSONObject("adminCredential"));
        }else{
            adminCredential = HelpdeskUtil.getDomainVsCredential(technicianId,true);
        }
        String description = (String)params.get("description");
        String mail = (String)params.get("emailAddress");
        Boolean isAllFileServerSelected = false;
        ArrayList<Properties> fileServerPropList = new ArrayList<Properties>();
        ArrayList<Properties> DFSServerPropList = new ArrayList<Properties>();
        // fileServerListHash must be present. Each entry needs OBJECT_GUID, NAME and a boolean
        // isdfs; SERVER_GUID is stored only when non-empty, and DNS_NAME defaults to empty text.
        // isdfs sends the entry to the DFS list or to the plain file-server list.
        JSONObject fileServerListJSON = params.getJSONObject("fileServerListHash");
		if(fileServerListJSON != null) {
            isAllFileServerSelected = fileServerListJSON.has("isAllSelected") ? fileServerListJSON.getBoolean("isAllSelected") : false;
            JSONArray fileServerList = fileServerListJSON.has("fileServerList") ? fileServerListJSON.getJSONArray("fileServerList") : new JSONArray();

			for(Object obj : fileServerList)
			{
					JSONObject fileServer = (JSONObject) obj;
					Properties fsProp = new Properties();
					String Object_Guid = fileServer.getString("OBJECT_GUID");
					String serverGuid =fileServer.optString("SERVER_GUID");
					if(serverGuid!=null && !serverGuid.equals(""))
					{
						fsProp.put("SERVER_GUID", serverGuid);
					}
					fsProp.put("OBJECT_GUID", Object_Guid);
					fsProp.put("NAME", fileServer.getString("NAME"));
					fsProp.put("DNS_NAME", fileServer.optString("DNS_NAME"));

					if(fileServer.getBoolean("isdfs")){
						DFSServerPropList.add(fsProp);
					}else{
						fileServerPropList.add(fsProp);
					}
			}
            
		}

        // OrchTemplateList must be present in params; it is handed on to the handler as JSON text.
        JSONObject OrchTemplateList = params.getJSONObject("OrchTemplateList");
        HashMap includeGroupsMap = new HashMap();
        if(params.get("includeGroupsMap") != null){
            includeGroupsMap = FcJSONUtility.JSONObjectToMap(params.getJSONObject("includeGroupsMap"));
        }
        HashMap excludeGroupsMap = new HashMap();
        if(params.get("excludeGroupsMap") != null){
            excludeGroupsMap = FcJSONUtility.JSONObjectToMap(params.getJSONObject("excludeGroupsMap"));
        }
        // Stored as the text form of the submitted value, so a JSON boolean true becomes the
        // string true.
        String appendIncludedExcludedGroupOU = "false";
        if(params.get("appendIncludedExcludedGroupOU") != null){
            appendIncludedExcludedGroupOU= params.get("appendIncludedExcludedGroupOU").toString();
        }
        String layoutDetailsList = params.getJSONObject("templateList").toString();       
        String domainName = (String)params.get("domainName");
        // The role map is built by TechnicianHandler from domainName, the filtered domain array
        // and the submitted domainVsRoleID object.
        Hashtable domainVsRoleId = TechnicianHandler.getDomainVsRoleId(domainName,configuredDomains,params.getJSONObject("domainVsRoleID"));
        
        Hashtable domainVsOUList = FcJSONUtility.JSONObjectToHash(params.getJSONObject("domainOUList"));
        String excludeFromADMPGroup =(String) params.get("excludeFromADMPGroup");
        JSONArray configuredWaadAccounts = params.getJSONArray("configuredWaadAccounts");
        // Cloud accounts are rebuilt from the display JSON under waadDomainList, keeping only the
        // names listed in configuredWaadAccounts.
        Hashtable waadAccountsVsDetails = getWaadAccountsVsDetails(configuredWaadAccounts, params.getJSONObject("waadDomainList"));
        
        Hashtable advancedSettings = new Hashtable();
        if(params.getJSONObject("advancedSettings") != null){
            advancedSettings = FcJSONUtility.JSONObjectToHash(params.getJSONObject("advancedSettings"));
        }
        
        if(technicianId.equals(DelegationUtil.ADMIN_LOGIN_ID)==false){
            logger.log(Level.FINE,"Update the user for the loginId : "+technicianId+" roles " + domainVsRoleId + " admincredentails : "+adminCredential+" append group:"+appendIncludedExcludedGroupOU);

            // OU-based saving needs both the OU_BASED_DELEGATION system parameter to parse as true
            // (ignoring case) and the AddOus module; otherwise the flat overload is used. In the
            // OU-based path, removeUnselectedChildOU first trims the selected OU lists, changing
            // domainVsOUList before it is saved.
            boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            if(isOUBasedDelegation && LicenseMgr.getInstance().isModuleLicensed("AddOus")){
                Hashtable domainVsIsExcludeChildOU = FcJSONUtility.JSONObjectToHash(params.getJSONObject("domainVsIsExcludeChildOU"));
                Hashtable domainVsExcludedChildOUList = FcJSONUtility.JSONObjectToHash(params.getJSONObject("domainVsIsExcludeChildOUList"));
                removeUnselectedChildOU(configuredDomains, domainVsOUList,domainVsExcludedChildOUList);
                TechnicianHandler.updateHelpDeskTechnician(technicianId,description,mail,domainVsRoleId,domainVsOUList,domainVsIsExcludeChildOU,domainVsExcludedChildOUList,layoutDetailsList,adminCredential,appendIncludedExcludedGroupOU,includeGroupsMap,excludeGroupsMap,configuredDomains,isAllFileServerSelected,fileServerPropList,OrchTemplateList.toString(),DFSServerPropList,waadAccountsVsDetails,advancedSettings,sessionLoginId,rb,"EDIT_TECHNICIAN",excludeFromADMPGroup,false);
            }
            else{
                TechnicianHandler.updateHelpDeskTechnician(technicianId,description,mail,domainVsRoleId,domainVsOUList,layoutDetailsList,adminCredential,appendIncludedExcludedGroupOU,includeGroupsMap,excludeGroupsMap,configuredDomains,isAllFileServerSelected,fileServerPropList,OrchTemplateList.toString(),DFSServerPropList,waadAccountsVsDetails,advancedSettings,sessionLoginId,rb,"EDIT_TECHNICIAN",excludeFromADMPGroup,false);
            }

            // Runs only after a save of a non-admin login that did not throw; the dashboard layout
            // update uses the same role map that was saved.
            RMPIntegrationHandler.getInstance().updateRMPDashboardLayoutForADMPHDT(technicianId, domainVsRoleId);
        }else{
            logger.log(Level.INFO,"Trying to update the default admin configuration for the sessionlogin id: "+sessionLoginId+ " Technician Id "+technicianId);
            statusMessage= DWRUtil.getMessageString("admp.deleg.hdt_deleg.mod_hdt.alert_mandatory_user_account_cant_modified_deleted", "", locale);
        }
        logger.log(Level.INFO,"Status message for the update technician (login id :"+technicianId+" ) is : "+statusMessage);
        return statusMessage;
    }
    
    /**
     * JSON save for a technician group, parallel to the technician version: the same domain
     * filtering, file-server split and OU-based switch, saved through
     * TechnicianGroupHandler.updateADMPGroup. It has no self-edit or admin guard, no email or
     * excludeFromADMPGroup field, and no dashboard update. When filtering leaves no domains, it
     * continues with an empty array instead of throwing.
     */
    public static String updateADMPGroup(HttpServletRequest request,AdventNetResourceBundle rb) throws Exception{
        String statusMessage=rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg.success_updated_helpdesk_technician");
        Locale locale = request.getLocale();
        HttpSession session = request.getSession();
        Long sessionLoginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        JSONObject params = new JSONObject(request.getParameter("params"));
        Long groupID = Long.parseLong(request.getParameter("technicianId"));
        ArrayList<String> sessiontechConfiguredDomains = HDTDomainHandler.getDomainNamesList(sessionLoginId, false);
        JSONArray domains = params.getJSONArray("configuredDomains"); 
        // Same backward removal of domains the session technician is not configured for.
        for(int i=domains.length()-1;i>=0;i--){
            String configuredDomainName = domains.getString(i);
            if(!sessiontechConfiguredDomains.contains(configuredDomainName)){
                domains.remove(i);
            }
        }
        String[] configuredDomains = new String[domains.length()];
        for(int i=0;i<domains.length();i++){
            // Entries are cast to String, so a non-string entry throws ClassCastException.
            configuredDomains[i]= (String)domains.get(i);
        }
        String description = (String)params.get("description");
        Hashtable adminCredential = new Hashtable();
        if ( configuredDomains != null ){
            adminCredential = FcJSONUtility.JSONObjectToHash(params.getJSONObject("adminCredential"));
        }else{
            adminCredential = ADMPGroupDelegationUtil.getCredentialForGroup(groupID);
        }
        Boolean isAllFileServerSelected = false;
        ArrayList<Properties> fileServerPropList = new ArrayList<Properties>();
        ArrayList<Properties> DFSServerPropList = new ArrayList<Properties>();
        // Same file-server parsing as the technician version, splitting entries by isdfs.
        JSONObject fileServerListJSON = params.getJSONObject("fileServerListHash");
            if(fileServerListJSON!=null){
            isAllFileServerSelected = fileServerListJSON.has("isAllSelected") ? fileServerListJSON.getBoolean("isAllSelected") : false;
            JSONArray fileServerList = fileServerListJSON.has("fileServerList") ? fileServerListJSON.getJSONArray("fileServerList") : new JSONArray();
            for(int i=0; i<fileServerList.length(); i++)
            {
                    JSONObject fileServer = fileServerList.getJSONObject(i);
                    Properties fsProp = new Properties();
                    String Object_Guid = fileServer.getString("OBJECT_GUID");
                    fsProp.put("OBJECT_GUID", Object_Guid);
                    String serverGuid =fileServer.optString("SERVER_GUID");
                    if(serverGuid!=null && !serverGuid.equals(""))
                    {
                        fsProp.put("SERVER_GUID", serverGuid);
                    }
                    fsProp.put("NAME", fileServer.getString("NAME"));
                    fsProp.put("DNS_NAME", fileServer.optString("DNS_NAME"));
                
                    if(fileServer.getBoolean("isdfs")){
                            DFSServerPropList.add(fsProp);
                    }else{
                            fileServerPropList.add(fsProp);
                    }
            }
            
		}
            
        JSONObject OrchTemplateList = params.getJSONObject("OrchTemplateList");
        HashMap includeGroupsMap = new HashMap();
        if(params.get("includeGroupsMap") != null){
            includeGroupsMap = FcJSONUtility.JSONObjectToMap(params.getJSONObject("includeGroupsMap"));
        }
        HashMap excludeGroupsMap = new HashMap();
        if(params.get("excludeGroupsMap") != null){
            excludeGroupsMap = FcJSONUtility.JSONObjectToMap(params.getJSONObject("excludeGroupsMap"));
        }
        String appendIncludedExcludedGroupOU = "false";
        if(params.get("appendIncludedExcludedGroupOU") != null){
            appendIncludedExcludedGroupOU= params.get("appendIncludedExcludedGroupOU").toString();
        }
        String layoutDetailsList = params.getJSONObject("templateList").toString();       
        String domainName = (String)params.get("domainName");
        Hashtable domainVsRoleId = TechnicianHandler.getDomainVsRoleId(domainName,configuredDomains,params.getJSONObject("domainVsRoleID"));
        Hashtable domainVsOUList = FcJSONUtility.JSONObjectToHash(params.getJSONObject("domainOUList"));
        JSONArray configuredWaadAccounts = params.getJSONArray("configuredWaadAccounts");
        Hashtable waadAccountsVsDetails = getWaadAccountsVsDetails(configuredWaadAccounts, params.getJSONObject("waadDomainList"));
        
        Hashtable advancedSettings = new Hashtable();
        if(params.getJSONObject("advancedSettings") != null){
            advancedSettings = FcJSONUtility.JSONObjectToHash(params.getJSONObject("advancedSettings"));
        }
        
        logger.log(Level.FINE,"Update the user for the loginId : "+groupID+" roles " + domainVsRoleId + " admincredentails : "+adminCredential);
        boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        if(isOUBasedDelegation && LicenseMgr.getInstance().isModuleLicensed("AddOus")){
            // The exclude flags and child OU lists are read from params, and the child lists also
            // drive removeUnselectedChildOU before the group is saved.
            Hashtable domainVsExcludeChildOU = FcJSONUtility.JSONObjectToHash(params.getJSONObject("domainVsIsExcludeChildOU"));
            Hashtable domainVsExcludeChildOUList = FcJSONUtility.JSONObjectToHash(params.getJSONObject("domainVsIsExcludeChildOUList"));
            removeUnselectedChildOU(configuredDomains, domainVsOUList,domainVsExcludeChildOUList);
            TechnicianGroupHandler.updateADMPGroup(groupID,description,domainVsRoleId,domainVsOUList,domainVsExcludeChildOU,domainVsExcludeChildOUList,layoutDetailsList,adminCredential,appendIncludedExcludedGroupOU,includeGroupsMap,excludeGroupsMap,configuredDomains,isAllFileServerSelected,fileServerPropList,OrchTemplateList.toString(),DFSServerPropList,waadAccountsVsDetails,advancedSettings,sessionLoginId,rb,"EDIT_TECHNICIAN");
        }
        else{
            TechnicianGroupHandler.updateADMPGroup(groupID,description,domainVsRoleId,domainVsOUList,layoutDetailsList,adminCredential,appendIncludedExcludedGroupOU,includeGroupsMap,excludeGroupsMap,configuredDomains,isAllFileServerSelected,fileServerPropList,OrchTemplateList.toString(),DFSServerPropList,waadAccountsVsDetails,advancedSettings,sessionLoginId,rb,"EDIT_TECHNICIAN");
        }

        logger.log(Level.INFO,"Status message for the update technician (login id :"+groupID+" ) is : "+statusMessage);
        return statusMessage;
    }

    /**
     * For each configured domain, finds its naming context through DomainInfoCache. It then pairs
     * the y-th excluded child OU list with the y-th selected OU list and passes each pair to
     * OUUtil.removeChildFromUnselectedOU. Both maps must hold a list for every configured domain's
     * naming context, and the selected list needs at least as many entries as the excluded one,
     * otherwise NullPointerException or IndexOutOfBoundsException escapes. A null domain array
     * skips the loop.
     */
    private static void removeUnselectedChildOU(String[] configuredDomains, Hashtable domainVsOUList, Hashtable domainVsExcludedChildOUList) 
    {
        //remove the excluded OU list from the roleVsChildOUList
        for(int k=0; (configuredDomains != null) && (k < configuredDomains.length); k++){
            String domainName = configuredDomains[k];
            // The OU maps are keyed by naming context rather than domain name, which is why the
            // domain name is translated first.
            String domainDNNameKey = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
            ArrayList roleVsUnselectedList = (ArrayList)domainVsExcludedChildOUList.get(domainDNNameKey);
            ArrayList roleVsSelectedList = (ArrayList)domainVsOUList.get(domainDNNameKey);
            for(int y=0;y<roleVsUnselectedList.size();y++)
            {
                ArrayList<String> unselectedOUList = (ArrayList)roleVsUnselectedList.get(y);
                ArrayList<String> selectedOUList = (ArrayList)roleVsSelectedList.get(y);
                OUUtil.removeChildFromUnselectedOU(selectedOUList, unselectedOUList);
            }
        }
    }
    
}

/*
 * Applies one CSV row of organizational-unit changes to the directory as part of the bulk CSV
 * modify flow inherited from CSVUserListener. modifyObject builds an LDAP filter from the row's
 * match-criteria columns and resolves the target OU's DN, either from the row or by searching. It
 * then splits the row into standard and custom attribute lists and writes them through
 * ADHandler.searchAndModifyOU against the authorized OU bases. After that it can set or clear
 * prevent-deletion, rename the OU and move it, each step running only while the row's status is
 * not SEVERE. The outcome becomes a result row via addRow, is recorded through TechAuditAPI, and
 * is summarized into the caller's audit_info map.
 */
package com.adventnet.sym.adsm.common.webclient.csv;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.reports.OUHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.OUUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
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
 * Reuses the CSV import flow of CSVUserListener for OUs and overrides the handler, the page
 * messages, the post-import sync and the per-row modification. Fields used below such as rb,
 * mgmtLog, domainName, loginId, the match-criteria settings and authorizedDomainOUHash are
 * inherited, since none are declared here.
 */
public class CSVOUListener extends CSVUserListener {
    /**
     * Passes every argument unchanged to CSVUserListener; this class declares no state of its own.
     */
    public CSVOUListener(Long loginId, Long[] domainIds, Hashtable domainVsIds,   ArrayList domainOUGUIDList)
    {
        super(loginId, domainIds, domainVsIds,   domainOUGUIDList);
    }

    public AddUserHandler returnHandler()
    {
        // Returns the handler from OUUserHandler.getInstance; modifyObject calls this once per
        // custom attribute to look up that attribute's details.
        OUUserHandler handler;
        handler = OUUserHandler.getInstance();
        return handler;
    }


    protected String[][] getMessages()
    {
        // The two arrays are parallel, so the key at position i labels the message at position i;
        // both must keep the same length and order when an entry is added or removed.
        String[] messageKeys ={"heading", "query.string", "message.body",
                "message.match.criteria", "message.error_occured",
                "error.no.object", "link.sample"};
        String[] messages={rb.getString("client.csv.CSVOUListener.modify_ous_using_CSV"),
            "(&(objectClass=organizationalUnit)(objectCategory=organizationalUnit))",
            rb.getString("client.csv.CSVOUListener.you_can_modify_ou_by_importing_data_from_csv_files"),
            rb.getString("client.csv.CSVOUListener.match_criteria_for_ou_in_AD"),
            rb.getString("client.csv.CSVOUListener.show_the_error_occured_ou_only"),
            rb.getString("client.csv.CSVOUListener.please_select_the_ou"),
            "/help/ou-management/active-directory-organizational-units-modification.html"
            };
        String [][] mess={messageKeys, messages};
        return mess;
    }

    // Re-syncs the OU data of the current domain.
    protected void performADSync()
    {
        DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"OU"}, false);
    }

    // Looks up the exception message as a resource key, or returns the message itself when it is
    // not a key.
    private String describeOUError(Exception e)
    {
        String msg = e.getMessage();
        // Without this fallback a null message would reach rb.getString; toString still gives at
        // least the exception class name, so the row always carries some reason text.
        if (msg == null) {
            return e.toString();
        }
        return rb.getString(msg);
    }




    /**
     * Processes one CSV row from start to finish: it builds the search filter, resolves the OU,
     * prepares custom attributes, writes the changes, then runs the prevent-deletion, rename and
     * move steps in that order. Each later step checks CREATION_STATUS, so the first SEVERE result
     * stops the remaining directory changes for the row. The result row is always added and
     * audited, even on failure, and audit_info is filled for the caller.
     */
    protected void modifyObject(String defaultNamingContext, Hashtable hashtable, 
        Hashtable customAttributesList, boolean isLicenseExceeded, 
        Hashtable audit_info, DataObject auditDataObj, Long requestMode)
            throws Exception 
    {
        // USER_INDEX identifies the CSV row; it is the key into customAttributesList and is copied
        // into the result row so the row can be traced back.
        Long userIndex = (Long) hashtable.get("USER_INDEX");
        ArrayList<Hashtable> valuesList = (ArrayList) hashtable.get("USER_VALUES");
		ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> customList = new ArrayList<Hashtable>();
        ArrayList<Hashtable> modifyList = new ArrayList<Hashtable>();
		Properties props = new Properties();

		// The filter is left open here; each match clause is appended inside the AND and the
		// closing parenthesis is added after the loop. With criteria {"name"} and an entry
		// name=Sales, the final filter is
		// (&(objectCategory=organizationalUnit)(objectClass=organizationalUnit)(name=Sales)).
		String searchString = "(&(objectCategory=organizationalUnit)(objectClass=organizationalUnit)";
        for (int i=0; i < valuesList.size(); i++)
        {
            Hashtable prop = valuesList.get(i);
            // With selected match criteria, a clause is added for every entry whose
            // ATTRIB_LDAP_NAME equals a criterion exactly, with case counted, so a column spelled
            // differently adds no clause.
            if(validSelectedValues != null){
                for (int k = 0; k < validSelectedValues.length; k++)
                {
                    String attributeName = (String) prop.get("ATTRIB_LDAP_NAME");
                    String index = validSelectedValues[k];
                    if (attributeName.equals(index))
                    {
                        String attributeValue = (String) prop.get("ATTRIB_VALUE" );
                        // objectGUID values are converted to hex form before going into the
                        // filter; every other value is escaped so that special characters in CSV
                        // data cannot change the filter's structure.
                        if(attributeName.equalsIgnoreCase("objectGUID"))
                        {
                            attributeValue = convertGuidToHexDecimal(attributeValue);
                        }
                        else
                        {
                           attributeValue = CommonUtil.escapeSpecialCharacters(attributeValue);
                        }
                        searchString += "(" + attributeName+ "=" + attributeValue +")";
                    }
                }
            }else{
                // Without selected criteria the single key attribute is used, and its clause is
                // appended once for each entry of valuesList; repeated identical clauses in an AND
                // match the same objects as one clause.
                String keyValue = String.valueOf(keyLdapValue);
                if("objectGUID".equalsIgnoreCase(keyLdapName))
                {
                    keyValue = convertGuidToHexDecimal(keyValue);
                }
                else
                {
                    keyValue = CommonUtil.escapeSpecialCharacters(keyValue);
                }
                searchString += "(" + keyLdapName+ "=" + keyValue +")" ;
            }
        }
        searchString +=")";
        mgmtLog.log(Level.INFO,"SearchString in the OU Updation : " +searchString);
        String objectName = "";
        String objectOUName = null;
        objectName = getObjectName(valuesList);  
        String distinguishedName = getObjectDN(valuesList);
        String CREATION_STATUS = "SUCCESS";
        Properties prop = new Properties();
        // ouDN is inherited state, so it is reset for every row and set again only when the search
        // below finds exactly one OU.
        ouDN = null;
        String name = "";
		// parseBoolean yields false for a missing or non-"true" parameter, so OU-based delegation
		// is off unless it is explicitly enabled.
		Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter(
		   "OU_BASED_DELEGATION"));
        // A DN taken from the CSV is trusted directly only when OU-based delegation is off;
        // otherwise, or when the row has no DN, the OU is located by searching with the filter.
        if (!distinguishedName.equals("") && !isOUDelegation) {
            if (objectName.equals(""))
                objectName = StrUtil.getNameFromDN(distinguishedName);
        } else {
            ArrayList userAttributeList = new ArrayList();
            userAttributeList.add("distinguishedName");
            userAttributeList.add("name");
            Properties domainDetails = ADHandler.getDomainDetails(this.domainName,
                    this.loginId);
            Long actionId = null;
            if (requestMode == 1) {
                actionId = AutomationConstants.MGMT_AUTOMATION_ACTION_ID;
            }
            // Only distinguishedName and name are requested, since those are the only values read
            // from the single match below.
            userAttributeList = getObjectProps(domainDetails,
                    defaultNamingContext, userAttributeList, 
                    searchString);
            // More than one match makes the row SEVERE rather than picking one; no match also
            // makes it SEVERE; exactly one match supplies the DN and replaces objectName with the
            // directory's name value.
            if (userAttributeList != null && userAttributeList.size() > 1) {
                prop.setProperty("CREATION_STATUS", "SEVERE");
                prop.setProperty(
                        "CREATION_MESSAGE",
                        rb.getString("admp.mgmt.common.statmsg.search_returns_more_than_one_value"));
                CREATION_STATUS = prop.getProperty("CREATION_STATUS");
            } else if (userAttributeList != null
                    && userAttributeList.size() > 0) {
                Properties dnProp = (Properties) userAttributeList.get(0);
                distinguishedName = StrUtil.getString(dnProp,
                        "distinguishedName");
                ouDN = distinguishedName;
                name = StrUtil.getString(dnProp, "name");
                objectName = name;
            } else {
                prop.setProperty("CREATION_STATUS", "SEVERE");
                prop.setProperty("CREATION_MESSAGE", rb
                        .getString("admp.mgmt.common.statmsg.object_not_exist_access_denied"));
                prop.setProperty("CREATION_IMAGE",
                        "/images/error_icon.gif");
                prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                CREATION_STATUS = prop.getProperty("CREATION_STATUS");
            }
        }

        // Custom attributes for this row, keyed by attribute name with a list of values; null when
        // the row has none, in which case customList stays empty.
        Hashtable nameVsValues = (Hashtable) customAttributesList.get(userIndex);
        mgmtLog.log(Level.INFO, "Bulk OU modification Custom Attributes : " + customAttributesList);
        if (nameVsValues != null)
        {
            Enumeration e = nameVsValues.keys();
            while (e.hasMoreElements())
            {
                String attributeName = (String) e.nextElement();
                ArrayList values = ((ArrayList) nameVsValues.get(attributeName));
                // An attribute is written when isClearEmptyValue is on, when its value list is
                // null, or when it has values; an empty list is skipped unless clearing is
                // enabled, so blank CSV cells leave the attribute untouched by default.
                if(isClearEmptyValue || (values == null || values.size()>0)){
                    Hashtable customTable = new Hashtable();
                    customTable.put("DATA_HANDLER_TYPE", new Long(3));
                    customTable.put("ATTRIB_VALUE_COUNT", new Long(1));
                    boolean isMultiValue = false;

                    // Resolves the CSV attribute name to its canonical LDAP name and to whether it
                    // is multi-valued, which holds when RELATIONAL_TYPE is 1; with no details
                    // found the name is kept and the attribute is treated as single-valued.
                    Hashtable attribDetails =returnHandler().getAttributeDetailsFromMap("ATTRIB_LDAP_NAME",attributeName);
                    if(attribDetails != null){
                        if(attribDetails.get("ATTRIB_LDAP_NAME") !=null)
                            attributeName = (String)attribDetails.get("ATTRIB_LDAP_NAME");
                         if(attribDetails.get("RELATIONAL_TYPE") !=null)
                            isMultiValue = (((Integer)attribDetails.get("RELATIONAL_TYPE")).compareTo(new Integer(1))== 0);
                    }

                    customTable.put("ATTRIB_LDAP_NAME", attributeName);
                    // Control code 3 is chosen only when appending is enabled and the attribute is
                    // multi-valued; every other case uses 2, unless the empty-value branch below
                    // replaces it with 1.
                    if (isAppendMultiValue  && isMultiValue) {
                        customTable.put("DW_CONTROL_CODE", new Long(3));
                    } else {
                        customTable.put("DW_CONTROL_CODE", new Long(2));
                    }

                    // Multiple values are trimmed and stored as a list with a matching count, so
                    // [" a ", "b"] becomes ["a", "b"] with count 2; a single value is stored as it
                    // is, without trimming.
                    if (values != null && values.size() >1){
                        ArrayList<String> list = new ArrayList<String> ();
                        for(Object string : values){
                            list.add(string.toString().trim()) ;
                        }
                        customTable.put("ATTRIB_VALUE", list);
                        customTable.put("ATTRIB_VALUE_COUNT", new Long(list.size()));
                    }else if (values != null && values.size()==1){
                        customTable.put("ATTRIB_VALUE", values.get(0));

                    }else{
                        // A null or empty value list becomes an empty string with control code 1,
                        // replacing the code chosen above.
                        customTable.put("ATTRIB_VALUE", "");
                        customTable.put("DW_CONTROL_CODE", new Long(1));
                    }
                    customList.add(customTable);
                }
            }
        }

		// An authorization failure is held here rather than thrown, so the audit object details
		// below are still filled in; it is rethrown inside the main try and turns into this row's
		// SEVERE message.
		Exception unAuthorizedException = null;
		try {
			removeUnAuthorizedProps(valuesList);
		} catch (Exception ue) {
			unAuthorizedException = ue;
		}
		// This runs before getProperties, which reads the same valuesList to build propList and
		// props.
		removeCustomAttribsFromProps(customList, valuesList);

        // getProperties fills propList and modifyList from the row and places single values such
        // as distinguishedName, userName, manager, preventDeletion and OUName into props, which
        // the later steps read.
        getProperties("modify", valuesList, propList, modifyList, null, null, null, props,"OU");

		// A DN given in the row's properties replaces the one resolved above; userName is the new
		// name value from the CSV and stays empty when the row has none.
		if (props.get("distinguishedName")!=null) {
			distinguishedName = props.getProperty("distinguishedName");
		}
        String userName = "";
		if (props.get("userName") != null) {
			userName = props.getProperty("userName");
		}
        String manager = "";
		if (props.get("manager") != null) {
			manager = props.getProperty("manager");
		}

		Hashtable logProps = new Hashtable();
		logProps.put("domainName", domainName);
		logProps.put("userName", userName);
		logProps.put("propList", propList);
        logProps.put("modifyList", modifyList);
        
		Properties ouProps = new Properties();
		ouProps.put("distinguishedName", distinguishedName);

		// The GUID is looked up by DN so that the audit entry created for this row is tied to the
		// directory object; the returned object_id is stored in audit_info and passed to the audit
		// call at the end.
		String objectGuid = OUHandler.getOUGUID(ouProps, domainName, true);
		Long object_id = HDTAuditUtil.fillAuditObjDetails((Long) audit_info.get("audit_id"),
				objectName, objectGuid, domainName, auditDataObj,  this.objType);
		audit_info.put("object_id",object_id);
		audit_info.put("objectName", objectName);
		if (props.get("manager")!=null) {
			audit_info.put("manager", manager);
		}
        boolean isSendNotification = false;
        try {
            // Rethrowing here sends the earlier authorization failure to the outer catch, which
            // marks the row SEVERE and skips every modification step.
            if (unAuthorizedException != null) {
                throw unAuthorizedException;
            }
            // customList is filtered inside the try, so a failure here also makes the row SEVERE
            // through the outer catch.
            removeUnAuthorizedProps(customList);
            // Attribute writes happen only when the lookup did not fail and there is at least one
            // standard or custom attribute to change; otherwise the row goes straight to the
            // prevent-deletion, rename and move steps.
            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
               if (propList.size() > 0 || customList.size() > 0) {
                    ArrayList ouList = null;
                    // With OU-based delegation the authorized OUs for the domain are the keys of a
                    // map; otherwise they are a plain list. A missing entry leaves ouList null,
                    // which uses the default naming context below.
                    if (isOUDelegation) {
                        HashMap ouMap = (HashMap) authorizedDomainOUHash.get(this.domainName);
                        if (ouMap != null) {
                            ouList = new ArrayList(ouMap.keySet());
                        }
                    } else {
                        ouList = (ArrayList) authorizedDomainOUHash.get(this.domainName);
                    }
                    mgmtLog.log(Level.INFO,
                            "propList after authorize check " + propList);
                    logProps.put("customList", customList);

                    if (ouList != null && ouList.size() != 0) {
                        // Each authorized OU is tried in turn as the search base; the loop stops
                        // at the first base whose write is not SEVERE. If every base fails, prop
                        // keeps the error from the last one tried.
                        for (int i = 0; i < ouList.size(); i++) {
                            NativeError error = ADHandler.searchAndModifyOU(this.domainName,
                                    this.loginId, (String) ouList.get(i),
                                    searchString,
                                    StrUtil
                                            .getContainerDNFromDN(distinguishedName),
                                    propList);
                            // getBulkUserErrorMessage turns the native result into the row's
                            // status and message, replacing any earlier prop such as a search
                            // failure.
                            prop = getBulkUserErrorMessage(domainName,
                                    searchString, null, error, userName,
                                    distinguishedName);
                            CREATION_STATUS = prop.getProperty("CREATION_STATUS");
                            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                                // Custom attributes are written in a second call only after the
                                // standard write succeeded; when there were no standard attributes
                                // the message is cleared so that the custom result or the success
                                // text replaces it.
                                if (!customList.isEmpty()) {
                                    if (propList.isEmpty()) {
                                        prop.setProperty("CREATION_MESSAGE", "");
                                    }

                                    NativeError customError = ADHandler.searchAndModifyOU(
                                        this.domainName, this.loginId,
                                        (String) ouList.get(i),
                                        searchString, StrUtil
                                                    .getContainerDNFromDN(distinguishedName),
                                                                 customList);
                                    AddUserErrorHandler.setBulkUserCustomAttributesError(
                                            rb, prop, customError, searchString);
                                    CREATION_STATUS = prop.getProperty("CREATION_STATUS");
                                    if (prop.getProperty("CREATION_MESSAGE") == null || prop.getProperty(
                                            "CREATION_MESSAGE").equalsIgnoreCase("")) {
                                        prop.setProperty(
                                                "CREATION_MESSAGE",
                                                rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                                    }
                                }
                                // Reached only for a non-SEVERE base, so later bases are not
                                // written once one succeeds.
                                break;
                            }
                        }
                    } else {
                        // With no authorized OU list, the whole domain is searched from the
                        // default naming context, following the same two-pass write and message
                        // rules as the loop.
                        NativeError error = ADHandler.searchAndModifyOU(this.domainName, this.loginId, defaultNamingContext,
                        searchString, StrUtil.getContainerDNFromDN(distinguishedName), propList);
                        prop = getBulkUserErrorMessage(domainName, searchString, null, error, userName, distinguishedName);
                        CREATION_STATUS = prop.getProperty("CREATION_STATUS");
                        if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                            if (!customList.isEmpty()) {
                                if (propList.isEmpty()) {
                                    prop.remove("CREATION_MESSAGE");
                                }

                                NativeError customError = ADHandler.searchAndModifyOU(this.domainName, this.loginId, defaultNamingContext,
                                searchString, StrUtil.getContainerDNFromDN(distinguishedName), customList);
                                AddUserErrorHandler.setBulkUserCustomAttributesError(rb, prop, customError, searchString);
                                CREATION_STATUS = prop.getProperty("CREATION_STATUS");
                                if (prop.getProperty("CREATION_MESSAGE") == null || prop.getProperty("CREATION_MESSAGE").equalsIgnoreCase("")) {
                                    prop.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                                }
                            }
                        }
                    }

                } 
            } 
            // add preventDeletion prop
            if (!CREATION_STATUS.equalsIgnoreCase("severe")) {
                try {
                    // The prevent-deletion step runs only when the row supplies that column; the
                    // value is read as a Boolean produced by getProperties.
                    if (props.get("preventDeletion") != null) {
                        Properties grpList = new Properties();
                        grpList.put("ATTRIB_LDAP_NAME", "preventDeletion");
                        grpList.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.prevent_deletion"));
                        grpList.put("ATTRIB_VALUE_COUNT", new Long(1));
                        if((Boolean)props.get("preventDeletion"))
                        {
                            grpList.put("ATTRIB_VALUE", "true");
                            String rootName = StrUtil.getContainerDNFromDN(distinguishedName);
                            // When protection is added, the parent container is also updated
                            // unless the parent is the domain root itself.
                            updatePreventDeletion(distinguishedName, "add");
                            if(!rootName.equalsIgnoreCase(defaultNamingContext)) {
                                updateParent(rootName);
                            }
                        }
                        else
                        {
                            grpList.put("ATTRIB_VALUE", "false");
                            updatePreventDeletion(distinguishedName, "delete");
                        }
                        // The setting is added to propList only so that it shows up in the audit
                        // entry; it was already applied above.
                        propList.add(grpList);
                    }
                } catch (Exception e) {
                    // Error text is appended to any existing message with a " , " separator, so an
                    // existing "Updated" becomes "Updated , " followed by the formatted error.
                    StringBuilder message = new StringBuilder();
                    if (prop.getProperty("CREATION_MESSAGE") != null) {
                        message.append(prop.getProperty("CREATION_MESSAGE"));
                        if (message.length() > 0) {
                            message.append(" , ");
                        }
                    }
                    // The exception message is used as a resource key. A message that is not a key
                    // is shown as it is.
                    message.append(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_modifying_preventDeletion"),describeOUError(e)));
                    CREATION_STATUS = "SEVERE";
                    prop.setProperty("CREATION_MESSAGE", message.toString());
                    prop.setProperty("CREATION_STATUS", "SEVERE");
                    prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                }
            }
            // The rename runs only when the name column is selected for update and the row gives a
            // non-empty new name.
            if (!CREATION_STATUS.equalsIgnoreCase("severe") && checkSelected("name") 
                && userName != null && !userName.equals("")) {
                mgmtLog.log(Level.INFO, "Modifying Name Attribute :" + userName + " for the OU : " + distinguishedName);

                try {
                    // A rename error marks the row SEVERE.
                    ADHandlerForMgmt.modifyUserFullName(domainName, loginId, distinguishedName, userName, "OU", null);
                    // The DN is rewritten to carry the new name, so the move step and the final OU
                    // name lookup work on the renamed object.
                    distinguishedName = StrUtil.updateFullNameToExistingDN(distinguishedName, userName);
                    Properties grpList = new Properties();
                    grpList.put("ATTRIB_LDAP_NAME", "name");
                    grpList.put("ATTRIB_DISP_NAME", rb.getString("admp.mgmt.bulk_creation.common.text.name"));
                    grpList.put("ATTRIB_VALUE_COUNT", new Long(1));
                    grpList.put("ATTRIB_VALUE", userName);
                    propList.add(grpList);
                } catch (Exception le) {
                    le.printStackTrace();
                    StringBuffer message = new StringBuffer();
                    if (prop.getProperty("CREATION_MESSAGE") != null) {
                        message.append(prop.getProperty("CREATION_MESSAGE"));
                        if (message.length() > 0) message.append(" , ");
                    }
                    CREATION_STATUS = "SEVERE";
                    // A LocalizedException supplies its own localized text; any other exception
                    // goes through describeOUError.
                    message.append(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_ous.statmsg.error_modifying_fullname"),le instanceof LocalizedException ? ((LocalizedException) le).getMessage(rb) : describeOUError(le)));
                    prop.setProperty("CREATION_MESSAGE", message.toString());
                    prop.setProperty("CREATION_STATUS", "SEVERE");
                    prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                    prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                }
            }


            // The move runs only when the OU-name column is selected and a DN is known; a selected
            // but empty OUName is treated as an error in the else branch below.
            if (!CREATION_STATUS.equalsIgnoreCase("severe") && checkSelected("ouName") && !distinguishedName.equals(""))
            {
                String OUName = props.getProperty("OUName");
                objectOUName = OUName;
                if(OUName != null && !OUName.equals(""))
                {
                    String oldDistinguishedName = null;
                    boolean isCreateNewOUActionAuthorized = false;
                    // Whether the caller may create OUs decides if checkAndCreateParent may create
                    // a missing destination container.
                    if (ClientUtil.checkAuthorization(domainVsIds, domainName,DelegationUtil.CREATE_OU_ACTION_ID.longValue() )) {
                        isCreateNewOUActionAuthorized = true;
                    }
                    String processedOUName = MgmtUtil.checkAndCreateParent(domainName, OUName,
                        this.loginId , isCreateNewOUActionAuthorized);
                    // A null result keeps the OUName from the CSV, so the move is still attempted
                    // and may fail if that container does not exist.
                    if(processedOUName != null)
                       OUName = processedOUName;
                    else{
                        mgmtLog.log(Level.INFO, "Seems given dn format is not valid DN or logged user doesn't have to create new option, so Move to container option might be fail "
                            +isCreateNewOUActionAuthorized);
                    }

                    if(userName.equals(""))
                        userName = StrUtil.getNameFromDN(distinguishedName);
                    // The target DN is built from the escaped name and the destination, so name
                    // Sales with destination OU=Dept,DC=ex,DC=com gives
                    // CN=Sales,OU=Dept,DC=ex,DC=com.
                    String newdistinguishedName = "CN="+CommonUtil.escapeString(userName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS)+","+OUName;

                    // When the object already sits at the target DN, no move is made and the
                    // message is left as it is.
                    if(!distinguishedName.equals(newdistinguishedName))
                    {
                        // oldDistinguishedName holds the destination DN built above, so the second
                        // audit entry below shows the destination's OU name.
                        oldDistinguishedName =  newdistinguishedName;
                        try
                        {
                            mgmtLog.log(Level.INFO, "Move container option selected - SourceDN "+ distinguishedName+" Destination DN : "+OUName);
                            ADHandlerForMgmt.moveObject(this.domainName, this.loginId,distinguishedName, OUName);
                            // A successful move replaces the whole message and sets SUCCESS, so
                            // any text from earlier steps in this row is dropped.
                            prop.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                            prop.setProperty("CREATION_STATUS", "SUCCESS");
                            prop.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
                            isSendNotification = true;

                            // Two HTML fragments are recorded, the source OU from the current DN
                            // and the destination OU, and they are added to propList as a
                            // two-value container entry for the audit.
                            ArrayList moveUserAudit = new ArrayList();
                            if (oldDistinguishedName != null) {
                                String ouname = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
                                StringBuilder movedFrom = new StringBuilder();
                                    movedFrom.append("<B>").append(rb.getString("admp.mgmt.common.text.move_from")).append(" : </B><br/>").append(ouname);
                                ouname = DirectoryObjectUtil.getOUNameFromDN(oldDistinguishedName);
                                StringBuilder movedTo = new StringBuilder();
                                    movedTo.append("<br/><B>").append(rb.getString("admp.mgmt.common.text.move_to")).append(" : </B><br/>").append(ouname);
                                 moveUserAudit.add(movedFrom.toString());
                                 moveUserAudit.add(movedTo.toString());

                            }

                            if (!moveUserAudit.isEmpty()) {
                                Properties movedList = new Properties();
                                movedList.put("ATTRIB_LDAP_NAME", "container");
                                movedList.put("ATTRIB_VALUE_COUNT", 2L);
                                movedList.put("ATTRIB_VALUE", moveUserAudit);
                                propList.add(movedList);
                            }
                        } catch (Exception le) {
                            le.printStackTrace();
                            StringBuffer message = new StringBuffer();
                            if (prop.getProperty("CREATION_MESSAGE") != null) {
                                message.append(prop.getProperty("CREATION_MESSAGE"));
                                if (message.length() > 0) message.append(" , ");
                            }
                            CREATION_STATUS = "SEVERE";
                            message.append(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_moving_objects"), rb.getString("admp.mgmt.fc_layout_common.text_OU")));
                            prop.setProperty("CREATION_MESSAGE", message.toString());
                            prop.setProperty("CREATION_STATUS", "SEVERE");
                            prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                            prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                        }
                    }
                }
                else{
                    // This branch covers a selected OU-name column with no value, and marks the
                    // row SEVERE with the unauthorized-OU message.
                    mgmtLog.log(Level.INFO, "OUName is selected as toBeUpdateAttributeList but value might not be provided in csv file or HDT is not authorized to use this OU");
                    StringBuffer message = new StringBuffer();
                    if (prop.getProperty("CREATION_MESSAGE") != null) {
                        message.append(prop.getProperty("CREATION_MESSAGE"));
                        if (message.length() > 0) message.append(" , ");
                    }
                    CREATION_STATUS = "SEVERE";
                    message.append(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU"));
                    prop.setProperty("CREATION_MESSAGE", message.toString());
                    prop.setProperty("CREATION_STATUS", "SEVERE");
                    prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                    prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                }
            }

            // Any status other than SEVERE or WARNING is normalized to SUCCESS, a default success
            // message fills an empty one, and a notification is requested; a WARNING keeps its own
            // status and message.
            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE") &&
                !CREATION_STATUS.equalsIgnoreCase("WARNING")) {
                prop.setProperty("CREATION_STATUS","SUCCESS");
                if (prop.getProperty("CREATION_MESSAGE") == null || 
                    (prop.getProperty("CREATION_MESSAGE") != null && 
                     prop.getProperty("CREATION_MESSAGE").equalsIgnoreCase(""))) {
                    prop.setProperty("CREATION_MESSAGE",
                            rb.getString("client.csv.CSVContactListener.sucessfully_updated_the_ou"));
                }
                prop.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
                isSendNotification = true;
            }
            mgmtLog.log(Level.INFO, "userIndex from Listener" + userIndex);
            prop.setProperty("userName",userName);
        } catch (Exception e) {
            e.printStackTrace();
            prop.setProperty("CREATION_MESSAGE", describeOUError(e));
            prop.setProperty("CREATION_STATUS", "SEVERE");
            prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
        }
        // The row index is copied into the result so each result row can be matched back to its
        // CSV line.
        prop.put("USER_INDEX", userIndex);
        // A row that ends with no message at all is reported as SEVERE with the no-changes text
        // rather than left blank.
        if(prop.getProperty("CREATION_MESSAGE")==null){
               prop.setProperty("CREATION_STATUS", "SEVERE");
               prop.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.csv_import.common.statmsg.no_changes_done_on_attribute"));
               prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            }
        // The result row is added before auditing, so it is recorded even when the audit call
        // below throws.
        addRow(prop);
        // The audit receives propList, which now also holds the prevent-deletion, name and
        // container entries added by the steps above, together with the final message.
        TechAuditAPI.getInstance().auditOUModification(this.loginId, rb.getString("admp.mgmt.csv_imp.mod_ou.mgmtname.mod_ou_csv"),
        objectName,this.domainName, null, propList, customList, prop.getProperty("CREATION_MESSAGE"),
            (Long) audit_info.get("object_id"), auditDataObj, rb);
        audit_info.put("error_msg",prop.getProperty("CREATION_MESSAGE"));

        // When no OUName came from the CSV, the OU name is taken from the final DN, which already
        // reflects any rename, and it is reported to the caller together with the notification
        // flag.
        if(objectOUName==null || objectOUName.equals("")) {
            objectOUName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
        }
        audit_info.put("OUName",objectOUName);
        audit_info.put("send_notification", isSendNotification);
    }
}

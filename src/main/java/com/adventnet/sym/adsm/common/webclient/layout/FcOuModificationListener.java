/*
 * Modifies one existing organizational unit in Active Directory from a submitted form and records
 * the outcome for the response and the audit trail. getADValues reads the OU's current attributes
 * by GUID, fills the form and captures its DN, name and preventDeletion state, so guid and
 * domainName must be set before it runs. doAction stores the form containers and calls modifyOU,
 * which checks licensing, gathers changed fields into native properties, may move the OU, applies
 * attribute, custom attribute and rename changes through modifyOUAction, and then updates the
 * preventDeletion ACE. Each step writes into nativeStatusProps, which setStatusMsgForResponse and
 * updateAuditEntries later read.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.FcOUModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * One instance carries a single OU through lookup, modification, response and audit, so fields
 * filled by getADValues and modifyOU are read again by the later calls on the same object.
 */
public class FcOuModificationListener extends FcADMgmtListener {
	/**
	 * Current value of the OU's "name" attribute, used to build a moved DN, as the audited object
	 * name and as the name sent with notifications and custom scripts.
	 */
	String fullName = "";
	/**
	 * DN of the OU being modified, set from the AD lookup and replaced after a successful move or
	 * rename so that the preventDeletion update and notifications act on the new location.
	 */
	String distinguishedName = "";
    /**
     * DN before a move, kept because NativeError details for a failed move are looked up under
     * this key.
     */
    String  oldDistinguishedName = null;
	/**
	 * LDAP filter that matches exactly this OU by DN; searchAndModifyOU and
	 * getSingleOUErrorMessage both use it as the key for errors, so it is rebuilt whenever the DN
	 * changes.
	 */
	String searchString = "";
	String guid = "";
	/**
	 * Container DNs the operator may act in; an OU counts as inside one when its DN ends with that
	 * DN, compared without case.
	 */
	ArrayList authorizedOUList = null;
	Hashtable auditLogProps = new Hashtable();
	boolean preventDeletion = false;
	/**
	 * Custom attribute entries for the organizationalUnit class, written by a separate modify call
	 * and added to the audit as one combined entry.
	 */
	ArrayList<Hashtable> customList;
	/**
	 * Output of the custom script, if it ran, handed back to the request by
	 * setStatusMsgForResponse.
	 */
	String customScriptResult = "";
	/**
	 * New name set only when modifyOUAction attempts a rename; a non-empty value makes modifyOU
	 * rebuild the DN and adds a "name" entry to the audit.
	 */
	String modifiedFullName = "";
	/**
	 * Row index under which the submitted form data and the audit object are stored; a fresh value
	 * is taken for each audit.
	 */
	Long objectIndexId = 0l;
	FcLayout executeFormLayout = null;

    /**
     * LDAP values supplied through setFieldValueList, later merged into the LDAP-name-to-value map
     * by getLdapVsValuesFromAD.
     */
    Properties fieldValueList = new Properties();
    /**
     * LDAP names returned by getMandatoryFields; fillMandatoryFields reads "name" and
     * "distinguishedName" from the looked-up values.
     */
    String[] mandatoryFields = new String[] {
        "name",
        "distinguishedName",
        "memberOf",
        "manager"
    };

	/**
	 * Entry point without a form layout; passes null as the execute form layout and otherwise
	 * behaves like the full overload.
	 */
	@Override
	public void doAction(Long creationId, String domainName,
			FcLayout executeLayout, FcFormDataContainer fromClientData,
			FcFormDataContainer userData, FcFormDataContainer adData,
			FcIamApps fcIamApps, Long loginId) {
		doAction(creationId, domainName,executeLayout, fromClientData,
				userData, adData, fcIamApps, loginId, null);
	}

	/**
	 * Copies the call's containers into the shared fields before modifyOU runs, because modifyOU,
	 * modifyOUAction and updateAuditEntries read them from the instance rather than from
	 * parameters.
	 */
	@Override
	public void doAction(Long creationId, String domainName,
			FcLayout executeLayout, FcFormDataContainer fromClientData,
			FcFormDataContainer userData, FcFormDataContainer adData,
			FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm) {

        this.creationId = creationId;
        this.executeLayout = executeLayout;
        this.fromClientData = fromClientData;
        this.userData = userData;
        this.adData = adData;
        this.loginId = loginId;
		this.executeFormLayout = executeLayoutForm;
		// "ou" is passed later as the object type when the audit object details are filled.
		this.objectType = "ou";

		modifyOU();
	}

    /*
     * Sets the field values used for the LDAP value lookup
     */
    @Override
    public void setFieldValueList(Properties fieldValue) {
        // Replaces the default empty Properties; whatever is passed here, including null, goes
        // straight to getLdapVsValuesFromAD in modifyOU.
        fieldValueList = fieldValue;
    }

	/*
	 * Sets the GUID of the OU being modified.
	 */
	@Override
	public void setGuid(String guid) {
		this.guid = guid;
	}

	@Override
	public String getGuid() { return this.guid; }

	@Override
    public ArrayList getMandatoryFields()
    {
        // A new list is built on every call, so a caller changing it does not alter the
        // mandatoryFields array.
        ArrayList ar = new ArrayList();
        Collections.addAll(ar, mandatoryFields);

        return ar;
    }

	@Override
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	@Override
	public void setLoginId(Long loginId) {
		this.loginId = loginId;
	}

	@Override
    public void setAuthorizedOUList(ArrayList authorizedOUList) {
       this.authorizedOUList = authorizedOUList;
    }

	/**
	 * Reads the attributes named by the layout's fields for the OU identified by guid, records the
	 * mandatory values, adds the preventDeletion state when the layout asks for it, and lets every
	 * field component set itself from the result.
	 */
	@Override
	public void getADValues(Long templateCategoryId,
			FcFormDataContainer fcLayoutTabFields,
			FcFormDataContainer adDataContainer, Long loginId)
	{
		try
		{
            // Only the LDAP names used by the layout's fields are fetched, and that list also
            // decides whether preventDeletion is looked up below.
            ArrayList attribList = FcExecuteFormFlow.getLDAPNames(templateCategoryId, fcLayoutTabFields);
			Properties valuesList = FcExecuteFormFlow.getObjectProperties(guid, domainName, loginId, attribList);
			// Filling the mandatory fields sets distinguishedName, fullName and the DN in
			// fcNativeProperties, which the preventDeletion lookup below and modifyOU rely on.
			fillMandatoryFields(valuesList);
			// preventDeletion is read from the object's ACEs and hence separately fetched and populated.
			if(attribList.contains("preventDeletion") && this.distinguishedName != ""){
				// The flag comes from the object's ACEs rather than an attribute, and is stored as
				// a one-element list holding "true" or "false" so field components read it like
				// any other multi-valued attribute.
				preventDeletion = ADHandler.getACEsFromDN(domainName,this.loginId,this.distinguishedName,"preventDeletion","");
				ArrayList temp = new ArrayList();
				temp.add(String.valueOf(preventDeletion));
				valuesList.put("preventDeletion",temp);
			}
			// showADValue is true here, so the components are filled with the values just read
			// from AD.
			fillADValues(fcLayoutTabFields, adDataContainer, valuesList, loginId, true);
		}
        catch(Exception e)
		{
            // Any failure is only printed; the form may be left partly filled and
            // distinguishedName may keep its earlier value.
            e.printStackTrace();
        }
	}

	@Override
    public void fillADValues(FcFormDataContainer fcFormDataContainer, FcFormDataContainer adDataContainer, Properties valuesList, Long loginId, boolean showADValue)
	{
		try
		{
			// Each field's component fills itself from valuesList; prop passes the domain, the
			// login and, only when one is set, the authorization object.
			for (Enumeration<FcLayoutField> e = fcFormDataContainer.elements(); e.hasMoreElements();)
			{
				FcLayoutField fcLayoutField = e.nextElement();
				Properties prop = new Properties();
                prop.put("domainName", domainName);
                prop.put("loginId", loginId);
				if(authObject != null)
				{
					prop.put("authObj",authObject);
				}

				fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue);
			}
		}
        catch(Exception e)
		{
            e.printStackTrace();
        }
	}

	@Override
    public void fillMandatoryFields(Properties valuesList)
	{
		try
		{
			// Attribute values arrive as lists and only the first element is taken; when the key
			// is absent the current distinguishedName and fullName are kept.
			ArrayList distinguishedNameValueList = (ArrayList)valuesList.get("distinguishedName");
			if(distinguishedNameValueList != null)
			{
				this.distinguishedName = (String)distinguishedNameValueList.get(0);
				// The DN is also stored in fcNativeProperties, so the native property set built in
				// modifyOU refers to this OU.
				this.fcNativeProperties.setDN(this.distinguishedName);
			}
			ArrayList fullNameValueList = (ArrayList)valuesList.get("name");
			if(fullNameValueList != null)
			{
				this.fullName = (String)fullNameValueList.get(0);
			}
			if(this.distinguishedName != "" && valuesList.getProperty("preventDeletion") != null){
				this.preventDeletion =  Boolean.valueOf((String)((ArrayList)valuesList.get("preventDeletion")).get(0));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * Function to modify the ou  in Active Directory.
	 */
	public void modifyOU() {
		try {
			// isChangesFound starts true and is only cleared when the submission has nothing to
			// apply; updateAuditEntries skips auditing only in that cleared case with all lists
			// empty.
			this.mgmtLog.log(Level.INFO," FcOU Modification Started ");
			this.setSourceAction("admp.mgmt.grp_mgmt.mgmtcategory.ou_modification");
			isChangesFound = true;

			/* Stop if OU management is not licensed */
			boolean isLicenseExceeded = LicenseMgr.getInstance().isModuleLicensed("OU Management");
			if (!isLicenseExceeded){
				Hashtable hash = new Hashtable();
				hash.put("ERROR_MESSAGE", rb.getString("client.contacts.CSVContactListener.could_not_update_more_than_100_objects_license_level_exceeded"));
				if (nativeStatusProps.get("CREATION_MESSAGE") == null) {
					nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
				}
				((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
				nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
				nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
				return;
			}
			FcFormDataContainer modifiedFieldsContainer = new FcFormDataContainer();
			// Builds modifiedFieldsContainer for the OU modification template from the submitted
			// data, the AD data and the form layout.
			FcExecuteFormFlow.fillModifiedFields(FcExecuteActionConstants.ouModificationTemplateCategoryId,modifiedFieldsContainer,fromClientData, adData, rb,null, loginId, guid, domainName, executeFormLayout, this);
			this.customFieldsContainer = new FcFormDataContainer();
			// Custom fields are moved into their own container because they are written with a
			// separate modify call and persisted separately in updateAuditEntries.
			customFieldsContainer.splitCustomFields(modifiedFieldsContainer);
			// For the modified, custom and submitted containers, attribute names are resolved
			// first and values second, keeping that order for each container.
			FcOUModificationMgmtHandler.getInstance().updateFieldsAttributes(modifiedFieldsContainer);
			FcOUModificationMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
            FcOUModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
			FcOUModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(modifiedFieldsContainer);
			FcOUModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
            FcOUModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);

            Properties domainProp = new Properties();
			domainProp.put("domainName",this.domainName);
            // Builds the LDAP-name-to-value map from the submitted data, then merges in the values
            // given through setFieldValueList.
            Properties ldapVsValueProps = FcOUModificationMgmtHandler.getInstance().getLdapVsValues(fromClientData,domainProp);
            ldapVsValueProps= FcOUModificationMgmtHandler.getInstance().getLdapVsValuesFromAD(this.fieldValueList, ldapVsValueProps);

			// true and the organizationalUnit class are passed so only custom attributes for OUs
			// are collected.
			customList = getCustomAttribsProperties(this.customFieldsContainer, true, ldapVsValueProps, "organizationalUnit");
			FcNativeProperties fcNativeProperties = this.fcNativeProperties;
			// Fills fcNativeProperties' props and prop list from the modified fields; props
			// carries control entries such as OUName, userName, preventDeletion and
			// customScriptDetails.
			addAttributeToNativeProps(modifiedFieldsContainer, fcNativeProperties, ldapVsValueProps);
			// Status is reset here, after the licence check, so each run reports only its own
			// outcome.
			this.nativeStatusProps = new java.util.Properties();
			Properties props = fcNativeProperties.getProps();
			ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
			// searchDN keeps the DN from before any move, so the authorized-container match below
			// uses the original location.
			String searchDN = distinguishedName;
			// The DN is escaped before going into the filter so characters such as parentheses in
			// an OU name don't alter the filter.
			searchString = "(&(objectCategory=organizationalUnit)(objectClass=organizationalUnit)(distinguishedName="+CommonUtil.escapeSpecialCharacters(distinguishedName)+"))";

			this.mgmtLog.log(Level.INFO," OU Modification : domainName "+this.domainName );
			this.mgmtLog.log(Level.INFO," LoginId  "+this.loginId );
			this.mgmtLog.log(Level.INFO," OU Name :"+ fullName);
			this.mgmtLog.log(Level.INFO," props "+ fcNativeProperties.getProps() );
			this.mgmtLog.log(Level.INFO," getPropsList "+fcNativeProperties.getPropList() );
			this.mgmtLog.log(Level.INFO," modifyList "+fcNativeProperties.getModifyList() );
			this.mgmtLog.log(Level.INFO," customList "+customList );
			// auditLogProps collects the domain, name and change lists of this run.
			auditLogProps.put("domainName", domainName);
			auditLogProps.put("userName", fullName);
			auditLogProps.put("propList", fcNativeProperties.getPropList());
			auditLogProps.put("modifyList", fcNativeProperties.getModifyList());
			auditLogProps.put("customList", customList);

			// An OUName entry means a target container was chosen; the operator must be authorized
			// for it, otherwise the run ends SEVERE with no changes made.
			if(props.get("OUName") != null){
            	String OUName = (String)props.get("OUName");
				if(	!HelpdeskUtil.isAuthorizedOU(domainName, loginId, OUName,FcExecuteActionConstants.ouModificationSelectContainerActionId,authObject)) {
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_ou.message_OU_failure"),OUName));
					return;
				} else {
					// New DN is "OU=" plus the escaped current name plus the container, so "Sales"
					// in "OU=Depts,DC=example,DC=com" becomes
					// "OU=Sales,OU=Depts,DC=example,DC=com".
					String newdistinguishedName = "OU="+CommonUtil.escapeString(fullName,UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS)+","+OUName;
					// A move happens only when this exact string differs from the current DN; when
					// they match, nothing is moved.
					if(!distinguishedName.equals(newdistinguishedName)) {
                        oldDistinguishedName = distinguishedName;
                        NativeError nErr = new NativeError();
						try {
							// After a successful move, distinguishedName and searchString point to
							// the new location so the attribute update in modifyOUAction finds the
							// moved object.
							ADHandlerForMgmt.moveObject(this.domainName,
                                                ADHandler.getDomainDetails(this.domainName, this.loginId, OUName),
                                                oldDistinguishedName, OUName, nErr);
							distinguishedName = newdistinguishedName;
							searchString = "(&(objectCategory=organizationalUnit)(objectClass=organizationalUnit)(distinguishedName="+CommonUtil.escapeSpecialCharacters(distinguishedName)+"))";
                            nativeStatusProps.setProperty("CREATION_STATUS", "SUCCESS");
							nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.reports.common.status_msg.successfully_updated"));
							nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
						} catch(LocalizedException le) {
							le.printStackTrace();
							Hashtable hash = new Hashtable();
							// errorCode gathers the native error text and code recorded for the
							// old DN so they can be appended to the displayed message.
							String errorCode = "";
                            //appending error code and error message into audit error_msg
                            if(nErr != null && nErr.getErrorDetails(oldDistinguishedName) != null) {
								if(nErr.getErrorDetails(oldDistinguishedName).get("NATIVE_ERROR_MESSAGE")!=null){
									errorCode = " "+nErr.getErrorDetails(oldDistinguishedName).get("NATIVE_ERROR_MESSAGE");
                                }
								if (nErr.getErrorDetails(oldDistinguishedName).get("ERROR_CODE") != null) {
									errorCode = errorCode + " " + rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " " + "-" + " " + nErr.getErrorDetails(oldDistinguishedName).get("ERROR_CODE");
                                }
                            }
							// A non-null exception message is itself a resource key and is
							// localized before being put into the message.
							if(le.getMessage() != null) {
								hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_ou_error_occured"),rb.getString(le.getMessage())));
								hash.put("NATIVE_ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_moving_ou"),rb.getString(le.getMessage()))+ errorCode);
							} else {
								hash.put("ERROR_MESSAGE", (rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_ou_error_occured")));
								hash.put("NATIVE_ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_moving_ou"),errorCode));
							}
                            // Single-object mode keeps CREATION_MESSAGE as a list of message
                            // tables, while bulk mode keeps it as one string to which each error
                            // is appended after a space.
                            if(isBulkMgmt == false ) {
                                if(nativeStatusProps.get("CREATION_MESSAGE") == null) {
                                    nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                                }
                                ((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                            }else {
                                if(nativeStatusProps.get("CREATION_MESSAGE") == null) {
                                    nativeStatusProps.put("CREATION_MESSAGE", hash.get("NATIVE_ERROR_MESSAGE"));
                                } else {
                                    nativeStatusProps.put("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") +" "+ hash.get("NATIVE_ERROR_MESSAGE"));
                                }
                            }
							nativeStatusProps.setProperty("STATUS_MESSAGE", "");
							nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
							nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
							nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
							// A failed move ends the run with SEVERE status, so no attribute,
							// rename, preventDeletion or custom script step follows.
							return;
						}
						catch(Exception e)
						{
                            // Other exceptions from the move are printed only, and the run
                            // continues with the original DN and filter.
                            e.printStackTrace();
						}
					}
				}
            }
			// With no prop list entries, no custom attributes and no control props, the run
			// reports "no changes found" and clears isChangesFound; the preventDeletion step below
			// then finds nothing in props.
			if ((fcNativeProperties.getPropList().size() <= 0) && (customList.size() <= 0) && (props.size() <= 0)) {
				nativeStatusProps.setProperty("CREATION_STATUS", "SUCCESS");
				nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
				nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
				isChangesFound = false;
			}
			else {
				// The first authorized container whose DN ends the OU's original DN, compared
				// without case, becomes the search base, e.g. "dc=example,dc=com" for
				// "OU=Sales,DC=example,DC=com"; when none match, modifyOUAction is not called.
				if(authorizedOUList != null && authorizedOUList.size() != 0) {
					for(int i =0;i< authorizedOUList.size();i++){
						String dn = ((String)authorizedOUList.get(i)).toLowerCase();
						String s = searchDN.toLowerCase();
						if(s.endsWith(dn)){
							modifyOUAction(fcNativeProperties,props,customList,(String)authorizedOUList.get(i));
							break;
						}
					}
				}
				else{
					// In this branch, modifiedFullName is set by modifyOUAction only when the
					// rename is attempted.
					Properties properties = HDTDomainHandler.getConfiguredValues(this.domainName, this.loginId);
					String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");
					modifyOUAction(fcNativeProperties,props,customList,defaultNamingContext);
				}
				// After a rename the DN becomes "OU=" plus the new name plus the current parent,
				// so "OU=Sales,DC=example,DC=com" renamed "Marketing" becomes
				// "OU=Marketing,DC=example,DC=com".
				if(modifiedFullName != null && !modifiedFullName.isEmpty()) {
					this.distinguishedName = "OU="+modifiedFullName + "," + StrUtil.getContainerDNFromDN(distinguishedName);
				}
			}
			// 	Modify prevent Deletion flag
			if(props.get("preventDeletion")!= null){
				Properties properties = HDTDomainHandler.getConfiguredValues(this.domainName, this.loginId);
				String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");
				Properties grpList = new Properties();
				grpList.put("ATTRIB_LDAP_NAME","preventDeletion");
				grpList.put("ATTRIB_DISP_NAME",rb.getString("admp.common.attrib_disp_name.prevent_deletion"));
				grpList.put("ATTRIB_VALUE_COUNT",new Long(1));
				try {
					if(Boolean.valueOf(props.get("preventDeletion").toString())){
						grpList.put("ATTRIB_VALUE","true");
						propList.add(grpList);
						// Parent container of the OU's current DN, taken after any move or rename
						// has been applied.
						String rootName = StrUtil.getContainerDNFromDN(distinguishedName); //Parent OU DN
						updatePreventDeletion(distinguishedName,"add");
						//if the parent is not the root domain
						if(rootName.equalsIgnoreCase(defaultNamingContext) == false) {
							//call this function to update the PreventDeletion of the parent container to include this DN
							updateParent(rootName);
						}
					}
					else{
						grpList.put("ATTRIB_VALUE","false");
						propList.add(grpList);
						updatePreventDeletion(distinguishedName,"delete");
					}
				} catch (LocalizedException le) {
					le.printStackTrace();
					Hashtable hash = new Hashtable();
					hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_objects.statmsg.error_modifying_preventDeletion"), rb.getString("admp.mgmt.fc_layout_common.text_OU"), le.getMessage(rb)));
					if(isBulkMgmt == false ) {
						if(nativeStatusProps.get("CREATION_MESSAGE") == null) {
							nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
						}
						((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
					} else {
						nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE","") +" "+ hash.get("ERROR_MESSAGE"));
					}
					nativeStatusProps.setProperty("STATUS_MESSAGE", "");
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
					nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
					return;
				} catch (Exception e) {
					e.printStackTrace();
					// A non-empty exception message is treated as a resource key and localized
					// before it goes into the message.
					String err = e.getMessage();
					if(err != null && !err.equalsIgnoreCase("")){
						err = rb.getString(err);
					}
					Hashtable hash = new Hashtable();
					hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_objects.statmsg.error_modifying_preventDeletion"), rb.getString("admp.mgmt.fc_layout_common.text_OU"), err));
					if(isBulkMgmt == false ) {
						if(nativeStatusProps.get("CREATION_MESSAGE") == null) {
							nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
						}
						((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
					} else {
						nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE","") +" "+ hash.get("ERROR_MESSAGE"));
					}
					nativeStatusProps.setProperty("STATUS_MESSAGE", "");
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
					nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
					return;
				}
			}
			// Read after every step above so the custom script sees the final status.
			String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");

			// Custom script
			Properties customScriptProps = (Properties)props.get("customScriptDetails");
			// The custom script runs only on SUCCESS, or on WARNING when IGNORE_WARNING is true;
			// IGNORE_WARNING must be present in the script details because it is unboxed directly.
			if (customScriptProps != null) {
				boolean ignoreWarning = (Boolean)customScriptProps.get("IGNORE_WARNING");
				if ("SUCCESS".equalsIgnoreCase(CREATION_STATUS) || (ignoreWarning && "WARNING".equalsIgnoreCase(CREATION_STATUS))) {
					// The script receives the OU's name as read before any rename in this run.
					customScriptProps.put("OBJECT_NAME", fullName);
					customScriptResult = customScriptExecution(customScriptProps);
				}
			}

			// Any message about fields the operator may not change is added in the same
			// list-or-string form that the mode uses.
			if(getUnAuthFieldsErrorMsg()!="") {
				if(isBulkMgmt == false ) {
					Hashtable hash = new Hashtable();
					hash.put("ERROR_MESSAGE", getUnAuthFieldsErrorMsg());
					if(nativeStatusProps.get("CREATION_MESSAGE") == null) {
						nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
					}
					((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
				} else {
					nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+ " "+getUnAuthFieldsErrorMsg());
				}
			}
		} catch(Exception e) {
         	// Any unexpected failure leaves an internal error message: a plain string in bulk
         	// mode, replacing any earlier CREATION_MESSAGE, or a table appended to the list in
         	// single mode.
         	this.mgmtLog.log(Level.SEVERE,"Native Exception : "+e.getMessage());
         	e.printStackTrace();
			if(isBulkMgmt) {
                            nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.internal_error")+". "+getUnAuthFieldsErrorMsg());
                        } else {
                            Hashtable exceptionHash = new Hashtable();
                            exceptionHash.put("ERROR_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error")+". "+getUnAuthFieldsErrorMsg());
                            exceptionHash.put("NATIVE_ERROR_MESSAGE", ".");
                            if(nativeStatusProps.get("CREATION_MESSAGE") == null) {
                                nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                            }
                            ((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(exceptionHash);
                        }
         }
	}

	/*
	 * Modifies the OU under the given container with the collected properties and custom attributes
	 */
	private void modifyOUAction(FcNativeProperties fcNativeProperties, Properties props, ArrayList customList,String containerDN){
		try{
			// Finds the OU with searchString below containerDN and applies the prop list, passing
			// the OU's parent DN; the returned NativeError replaces nativeStatusProps, so a
			// success message set earlier for a move is overwritten here.
			this.statusObject = ADHandler.searchAndModifyOU(domainName, loginId, containerDN ,searchString, StrUtil.getContainerDNFromDN(distinguishedName), fcNativeProperties.getPropList());

			this.nativeStatusProps = getSingleOUErrorMessage(this.statusObject);

			String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
			if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
				//Update current ou custom attributes
				if(!customList.isEmpty()) {
					NativeError customError = ADHandler.searchAndModifyOU(domainName, loginId, containerDN ,searchString, null, customList);
					if(isBulkMgmt == false ) {
						AddUserErrorHandler.setSingleUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
					} else {
						AddUserErrorHandler.setBulkUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
					}
				}
			}

			// A rename is attempted only for a non-empty userName while the status is not SEVERE;
			// modifiedFullName is recorded before the call, so it stays set even when the call
			// fails.
			if(props.getProperty("userName") != null && !props.getProperty("userName").equals("") && !nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("severe") ) {
				this.modifiedFullName = props.getProperty("userName");
				this.mgmtLog.log(Level.INFO,"Modifying Name Attribute :"+props.getProperty("userName")+" for the OU : "+distinguishedName );
				try{
					ADHandlerForMgmt.modifyUserFullName(this.domainName, this.loginId, distinguishedName,props.getProperty("userName"),"OU", null);
				}  catch(LocalizedException le) {
					le.printStackTrace();
					// A rename failure adds a SEVERE message through setNativeStatusProps, which
					// changes modifyOU's final status and skips the custom script.
					this.setNativeStatusProps(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_ous.statmsg.error_modifying_fullname"), le.getMessage(rb)),"SEVERE", "/images/error_icon.gif", "redtxtbold");
                } catch(Exception e) {
					e.printStackTrace();
				}
			}
			Properties domainProp = new Properties();
			domainProp.put("domainName",this.domainName);
			FcOUModificationMgmtHandler.getInstance().getLdapVsValues(fromClientData,domainProp);
            mgmtLog.log(Level.INFO," Fc OU Modification Listener finished ");
		}
		catch(Exception e){
			// Exceptions here are logged only; nativeStatusProps keeps whatever the earlier steps
			// set.
			this.mgmtLog.log(Level.SEVERE,"Native Exception : "+e.getMessage());
         	e.printStackTrace();
		}
	}
	/*
	 * Adds the message to nativeStatusProps and sets the status, image and style when they are not empty
	 */
	private void setNativeStatusProps(String message, String status, String image, String messageStyle) {
		ArrayList messageList = (ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
		if(messageList == null) {
			messageList = new ArrayList();
		}
		Hashtable errorHash = new Hashtable();
		errorHash.put("ERROR_MESSAGE", message);
		messageList.add(errorHash);
		nativeStatusProps.put("CREATION_MESSAGE", messageList);
		if(!image.equals(""))
			nativeStatusProps.setProperty("CREATION_IMAGE", image);
		if(!status.equals(""))
			nativeStatusProps.setProperty("CREATION_STATUS", status);
		if(!messageStyle.equals(""))
			nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", messageStyle);
	}

	/**
	 * Delegates to getProperties with true and the organizationalUnit class, which fills
	 * fcNativeProperties from the modified fields and the LDAP-name-to-value map.
	 */
	public void addAttributeToNativeProps(FcFormDataContainer modifiedFieldsContainer,FcNativeProperties fcNativeProperties, Properties ldapVsValueProps) throws Exception {
		getProperties(true,modifiedFieldsContainer,fcNativeProperties,ldapVsValueProps,"organizationalUnit");
	}

	@Override
	public void setStatusMsgForResponse(HttpServletRequest request)  {
		 try {
				request.setAttribute("statusProps",nativeStatusProps);
				request.setAttribute("customScriptResult", this.customScriptResult);
				Long tid = new Long(request.getParameter("templateId"));
				// audit template Name
				Properties toAudit = new Properties();
				toAudit.setProperty("TEMPLATE_NAME", FcLayoutViewHandler.getLayoutName(tid, rb));
			 	updateAuditEntries(toAudit);
		 	}
		catch(Exception e) {
			 e.printStackTrace();
			 }
	 }

	/**
	 * Audits without a template-name entry.
	 */
	public void updateAuditEntries() {
		updateAuditEntries(null);
	}

	/**
	 * Persists the submitted form data, writes one audit entry with the applied changes and final
	 * status, refreshes the domain's OU data and, in single mode, sends notifications and custom
	 * actions.
	 */
	public void updateAuditEntries(Properties toAudit) {
		 try {

			// Auditing is skipped only when isChangesFound is false and every change list and
			// customList is null or empty.
			if(!isChangesFound && (fcNativeProperties.getPropList() == null || fcNativeProperties.getPropList().size() == 0)
					&& (fcNativeProperties.getModifyList() == null || fcNativeProperties.getModifyList().size() == 0)
					&& (fcNativeProperties.getTsList() == null || fcNativeProperties.getTsList().size() == 0)
					&& (fcNativeProperties.getWinNTAttributeList() == null || fcNativeProperties.getWinNTAttributeList().size() == 0)
					&& (customList == null || customList.size() == 0)){
				return ;
			}
			else {
				// A new creation id and object index id are taken for each audit, linking the
				// stored form data, audit object and notifications.
				creationId = FcExecuteFormFlow.getNewObjectCreationId();
				objectIndexId = FcExecuteFormFlow.getNewObjectIndexId(creationId,this.executeLayout.getLayoutId());
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
				JSONArray selectedIamAppsJsonArray = this.executeLayout.getSelectedIamAppsJsonArray();
				FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj,objectIndexId,FcExecuteActionConstants.resultDataId,selectedIamAppsJsonArray,FcExecuteActionConstants.ouModificationTemplateCategoryId);
				// Submitted and custom fields are stored under the same object index so both
				// appear with this result.
				FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId , this.fromClientData, FcExecuteActionConstants.ouModificationTemplateCategoryId);
				FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, this.customFieldsContainer, FcExecuteActionConstants.ouModificationTemplateCategoryId);
                CommonUtil.getPersistence().add(dataObj);

                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                // Creates the audit header in auditDataObj and then the audit object row for this
                // OU, whose id links the status and the notifications.
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, 9008, auditDataObj, rb);
				Long object_id=HDTAuditUtil.fillAuditObjDetails(audit_id, objectIndexId, FcExecuteActionConstants.ouModificationTemplateCategoryId ,fullName,guid,domainName,auditDataObj, this.objectType);

                Hashtable audit_info = new Hashtable();
                audit_info.put("object_id",object_id);

				ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
				Properties props = fcNativeProperties.getProps();
				// Entries added from here on describe the script command, custom attributes,
				// rename, target container and template in the audit, and are not sent to AD.
				if(props.get("customScriptDetails")!=null) {
					Properties grpList = new Properties();
					Hashtable customscript=(Properties)props.get("customScriptDetails");
					grpList.put("ATTRIB_LDAP_NAME", "Custom Script");
					grpList.put("ATTRIB_VALUE_COUNT",1L);
					grpList.put("ATTRIB_VALUE",(String)customscript.get("SCRIPT_COMMAND"));
					propList.add(grpList);
				}
				if(customList!=null && !customList.isEmpty()) {
					ArrayList customAttributeList = new ArrayList();
					for(Hashtable customAttribute : customList){
						// Each custom attribute is recorded as "name : value<br/>", e.g.
						// "department : Sales<br/>", and the lines are grouped under one
						// "customAttributes" entry.
						String ldapVsValue = (String)customAttribute.get("ATTRIB_LDAP_NAME") + " : "+customAttribute.get("ATTRIB_VALUE").toString()+"<br/>";
						customAttributeList.add(ldapVsValue);
					}
						Properties customAuditList = new Properties();
						customAuditList.put("ATTRIB_LDAP_NAME","customAttributes");
						customAuditList.put("ATTRIB_VALUE_COUNT",customAttributeList.size());
						customAuditList.put("ATTRIB_VALUE",customAttributeList);
						propList.add(customAuditList);
				}
				if(modifiedFullName!=null && modifiedFullName.length() > 0)
				{
					Properties nameList = new Properties();
					nameList.put("ATTRIB_LDAP_NAME", "name");
					nameList.put("ATTRIB_VALUE", modifiedFullName);
					propList.add(nameList);
				}
				if(props.get("OUName") != null) {
					Properties containerName = new Properties();
					containerName.put("ATTRIB_LDAP_NAME", "container");
					containerName.put("ATTRIB_VALUE", (String)props.get("OUName"));
					propList.add(containerName);
				}
				if(toAudit != null) {
					Properties propToAud = new Properties();
					propToAud.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
					propToAud.put("ATTRIB_VALUE", toAudit.getProperty("TEMPLATE_NAME"));
					propList.add(propToAud);
				}
				String status = "";
				// On a non-success result, the first CREATION_MESSAGE entry is used when it is a
				// list (single-object mode), and the whole string is used in bulk mode.
				if(nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SUCCESS")){
					status = nativeStatusProps.getProperty("STATUS_MESSAGE");
				}else {
					Object creationMessageObj = nativeStatusProps.get("CREATION_MESSAGE");
					if(creationMessageObj instanceof ArrayList) {
						ArrayList creationMessage= (ArrayList)creationMessageObj;
						Hashtable errorMessages = (Hashtable)creationMessage.get(0);
						status = (String)errorMessages.get("ERROR_MESSAGE");
					} else if(creationMessageObj != null) {
						status = creationMessageObj.toString();
					}
				}
				// The chosen text is used as a resource key and localized before it goes into the
				// audit.
				if(status!=null)
					status = rb.getString(status);
				TechAuditAPI.getInstance().auditOUModification(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.modify_single_ou"), fullName, domainName, propList, fcNativeProperties.getModifyList(), fcNativeProperties.getWinNTAttributeList(), status,object_id,auditDataObj,rb);

				// Cached OU data for the domain is refreshed unless the run ended SEVERE.
				if(!this.nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE")){
					DomainHandler.updateDomainDatas(this.domainName, this.loginId, new String[] { "OU" }, false);
				}

	            //Build the status message for the audit entry
					String statusMessage = nativeStatusProps.getProperty("STATUS_MESSAGE");
					if(statusMessage == null) {
						statusMessage = "";
					}
	                if(nativeStatusProps.get("CREATION_MESSAGE") == null) {
	                    nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
	                }
	                Object creationMsgObj = nativeStatusProps.get("CREATION_MESSAGE");
	                ArrayList creationMsg = (creationMsgObj instanceof ArrayList) ? (ArrayList)creationMsgObj : null;
	                if(creationMsg == null) {
	                    statusMessage = statusMessage + creationMsgObj;
	                }
	                if(creationMsg != null && !creationMsg.isEmpty()) {
	                    for (int i = 0; i < creationMsg.size(); i++) {
	                        Hashtable creationMessage = (Hashtable)creationMsg.get(i);
	                        String errorCode = (String) creationMessage.get("ERROR_CODE");
	                        if(errorCode != null && !errorCode.equalsIgnoreCase("0")) {
	                            statusMessage = statusMessage + rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code")+" "+"-"+" "+errorCode+" "+":"+" ";
	                        }
	                        statusMessage = statusMessage + rb.getString((String) creationMessage.get("ERROR_MESSAGE"));
	                        if (creationMessage.get("NATIVE_ERROR_MESSAGE") != null) {
                                statusMessage = statusMessage + creationMessage.get("NATIVE_ERROR_MESSAGE");
	                        }
	                    }
	                }
	                audit_info.put("error_msg",statusMessage);

				HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
				CommonUtil.getPersistence().update(auditDataObj);

				// Notifications and custom actions fire only in single-object mode and only when
				// the status is set and not SEVERE.
				if (!isBulkMgmt && this.nativeStatusProps.getProperty("CREATION_STATUS") != null && !this.nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE")) {
					Integer userObjectId = 5; //OrganizationUnit class
					/**
					 * Pass manager dn for manager specific notification object list
					 *
					 */
					String manager = "";
					FcLayoutField field ;
					// The managed-by field from the user data is preferred over the submitted
					// data, and its manager DN, or "" when none, selects manager-specific
					// notification recipients.
					if (this.userData.get(FcExecuteActionConstants.OU_MODIFICATION_MANAGED_BY_FIELD_ID) != null) {
						field = this.userData.get(FcExecuteActionConstants.OU_MODIFICATION_MANAGED_BY_FIELD_ID);
					}
					else {
						field = this.fromClientData.get(FcExecuteActionConstants.OU_MODIFICATION_MANAGED_BY_FIELD_ID);
					}
					if (field != null) {
						FcManager fcManager = (FcManager)field.getIComponent();
						manager = (fcManager.getDn() != null) ? fcManager.getDn() : "";
					}
					this.viewId = -1l;
					// The OU name is taken from the DN as it stands after any move or rename and
					// passed as a one-element list.
					String ouName = DirectoryObjectUtil.getOUNameFromDN(this.distinguishedName);
					ArrayList<String> objectOUList = new ArrayList<>();
					objectOUList.add(ouName);

					triggerNotifiation(audit_id,object_id,this.fullName,manager,null,userObjectId, ReportsUtil.SINGLE_OU_MODIFICATION_REPORT_ID,domainName,rb,objectOUList);
					triggerCustomAction(object_id, this.fullName ,manager,null,userObjectId,ReportsUtil.SINGLE_OU_MODIFICATION_REPORT_ID,domainName,rb,objectOUList);
				}
			}
		}
	    catch(Exception e) {
			e.printStackTrace();
	    }
	}

	/*
	 * Sets the creation success flag from the creation status.
	 */
	@Override
	public void setIsCreationSuccess(){
		if(this.nativeStatusProps != null) {
			String creationStatus = this.nativeStatusProps.getProperty("CREATION_STATUS");
			if(!(creationStatus.equalsIgnoreCase("SEVERE"))) {
				this.setIsCreationSuccess(true);
			}
		} else {
			this.setIsCreationSuccess(false);
		}
	}

	/**
	 * Converts the NativeError recorded under searchString into status properties: a SEVERE error
	 * returns its error list at once, other errors give WARNING with an "updated with errors"
	 * message and the error list, and no errors give SUCCESS.
	 */
	public Properties getSingleOUErrorMessage(NativeError statusObject) {
		String statusMessage = rb.getString("admp.mgmt.common.statmsg.successfully_updated");
		String errStatusMessage = rb.getString("admp.mgmt.common.statmsg.updated_with_errors");
		Properties statusProps = new Properties();
		ArrayList messageList = new ArrayList();
		ArrayList errorList = new ArrayList();
		String errorSeverity = null;
		if(statusObject.getErrorMessage(searchString, rb) != null) {
			errorList = statusObject.getErrorList(searchString);
			errorSeverity = statusObject.getSeverityLevel(searchString);
			if(errorSeverity != null && errorSeverity.equals("SEVERE")) {
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
				statusProps.put("CREATION_MESSAGE",errorList);
				statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				return statusProps;
			}
			/**
			 * If there are multiple attributes being modified and
			 * few of them succeeded and few of them fail, we need to
			 * display all the errors along with success message.
			 * so adding to error list.
			 */
			if(!errorList.isEmpty()) {
				// Non-severe errors are all kept so partly applied changes show every failure
				// together with the warning.
				for(Hashtable hashtable:(ArrayList<Hashtable>)errorList) {
					messageList.add(hashtable);
				}
			}
		}
		if (messageList.size() > 0) {
			statusProps.setProperty("CREATION_STATUS", "WARNING");
			statusProps.setProperty("STATUS_MESSAGE",errStatusMessage);
			statusProps.put("CREATION_MESSAGE",messageList);
			statusProps.setProperty("CREATION_IMAGE", "/images/"+"alert.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
		} else {
			statusProps.setProperty("CREATION_STATUS", "SUCCESS");
			statusProps.setProperty("STATUS_MESSAGE",statusMessage);
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
		}
		return statusProps;
	}

	@Override
	public void setSingleUserErrorMessage(String appsResult) {

	}

	/**
	 * This function will check whether the object is authorized or not
	 * @return true if the object is authorized else false
	 */
	@Override
	public boolean isAuthorizedObject() {
		boolean isAuthorizedObject = false;
		if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && !(this.isWorkFlowMode)) {
			return  HelpdeskUtil.isAuthorizedObject(this.distinguishedName,this.domainName,DelegationUtil.MODIFY_SINGLE_OU_ACTION_ID,this.authObject,true);
		}
		if(authorizedOUList != null && authorizedOUList.size() != 0 && this.distinguishedName != null){
			for(int i =0;i< authorizedOUList.size(); i++){
				String dn = ((String)authorizedOUList.get(i)).toLowerCase();
				String s = this.distinguishedName.toLowerCase();
				if(s.endsWith(dn)){
					isAuthorizedObject = true;
				}
			}
		}
		else {
			isAuthorizedObject = true;
		}
		return isAuthorizedObject;
	}

	/*
	 * Checks for a deny ACE for Everyone (S-1-1-0) with access mask 65600
	 */
	private Boolean getProtectAccidentalDeletion(String distinguishedName){
		Boolean returnValue = false;
		try{
			Properties aclProp  =  ADHandler.getACLsFromDNWithoutLookup(this.domainName, this.loginId, distinguishedName);
			if(aclProp != null){
				ArrayList aceList = (ArrayList)aclProp.get("acls");
				if(aceList != null && !aceList.isEmpty()){
					for(int index = 0; index < aceList.size(); index++){
						Properties aceProps = (Properties)aceList.get(index);
						if(aceProps != null && !aceProps.isEmpty()){
							String trusteeSid = (String)aceProps.get("sid");
							String aceType = (String)aceProps.get("aceType");
							String accessMask = (String)aceProps.get("accessMask");
							if("admp.common.native.permissions.accesstype_deny".equalsIgnoreCase(aceType) && "S-1-1-0".equalsIgnoreCase(trusteeSid) && "65600".equalsIgnoreCase(accessMask)){
								returnValue = true;
								break;
							}
						}
					}
				}
			}
		}
		catch(Exception exception){
			exception.printStackTrace();

		}
		return returnValue;
	}

	@Override
	public Properties getNativeStatusProps() {
		return null;
	}

	@Override
	public boolean getIsBulkMgmt() {
		return false;
	}
}

/*
 * Modifies one existing Active Directory user from a form layout, together with the user's
 * Exchange recipient, Lync and Office 365 settings. Reading starts in getADValues, which fetches
 * the user's current attributes and passes them through fillMandatoryFields. That sets the shared
 * fields (DN, recipient kind, Lync flags, group membership) which later pick the sub-tab and
 * decide which native calls run. Writing starts in doAction, which calls modifyUser: it compares
 * the form with AD, turns the changes into native property lists, checks delegation, writes to
 * LDAP and then runs the dependent Exchange, group, Lync and Office 365 steps, recording every
 * outcome in nativeStatusProps. updateAuditEntries reads that status and the same fields to write
 * audit rows, and can start a thread for sync, orchestration and notification; reInit clears the
 * per-user fields it lists before an instance is reused.
 */
package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import java.util.logging.Level;
import com.adventnet.sym.adsm.common.server.layout.FcGroupMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.FcUserModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import java.text.MessageFormat;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import org.json.JSONArray;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import java.util.Iterator;
import com.adventnet.ds.query.Column;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.layout.gapps.ADGAppsSyncThread;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.io.File;
import java.util.Arrays;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonHours;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.server.o365.O365ExchOnlineCMDExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import java.util.List;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import java.util.LinkedHashMap;

/*
 * Listener that handles user modification in the form layout: it holds the
 * shared state, the action entry points, and the code that reads AD,
 * Exchange and Lync values for a user.
 */
public class  FcUserModificationListener extends FcADMgmtListener {
	/**
	 * The user's name (cn) as read by fillMandatoryFields. modifyUser uses it to build the new DN
	 * when the user is moved or handled by the disable policy, and getBulkUserErrorMessage uses it
	 * as a lookup key into the NativeError.
	 */
	String fullName                                               = "";
	String samAccountName                                         = "";
	String distinguishedName                                      = "";
	String guid                                                   = "";
	/**
	 * Office 365 object id of the user. fillMandatoryFields sets it from the o365ObjectID value,
	 * and a non-empty value there turns on isO365Enabled and so the O365 sub-tab.
	 */
	String objectID                                               = "";
	/**
	 * LDAP filter that modifyUser builds from the escaped DN. It is the search filter for every
	 * searchAndModifyUser call, and also the key under which the status builders look up errors in
	 * the returned NativeError.
	 */
	String searchString                                           = "";
	/**
	 * OU DNs that limit where this listener may write. When non-empty, modifyUser applies changes
	 * only if the user's DN ends with one of them (ignoring case), and isAuthorizedObject makes
	 * the same suffix test. An empty list or null means no such limit.
	 */
	ArrayList authorizedOUList = null;
	/**
	 * DNs of groups to add the user to, taken from fcNativeProperties after the native properties
	 * are built. The error builders also walk this list to collect errors reported per group.
	 */
	ArrayList groupList                                           = null;
	/**
	 * Summary of the change (domain, name, property lists, group lists, custom and policy details)
	 * that modifyUser fills and updateAuditEntries passes to TechAuditAPI.auditLogs. reInit does
	 * not clear it.
	 */
	Hashtable       auditLogProps                                 = new Hashtable();

	/**
	 * Part of the user's legacyExchangeDN before '/cn=recipients/cn='. It identifies the Exchange
	 * administrative group and is used to pick the Exchange server details for mail-enabled users.
	 */
	String legacyExchangeDN                                       = "";
	/**
	 * mailNickname and homeMDB from AD. Both present means a mailbox user, and each is the
	 * fallback when the form gives no new alias or database during a conversion in
	 * updateExchProperties.
	 */
	String mailNickname                                           = null;
	String mailboxDatabase                                        = null;
	/**
	 * Recipient kind read from AD: mailbox-enabled when homeMDB and mailNickname were both read,
	 * otherwise mail-enabled when targetAddress and mailNickname were. getSelectedSubTab maps
	 * these two flags to the sub-tab code.
	 */
	boolean  isMailBoxEnabledUser                                 = false;
	boolean  isMailEnabledUser                                    = false;
	/**
	 * msRTCSIP-UserEnabled from AD. fillMandatoryFields copies it into isLcsEnabled or
	 * isLyncEnabled, depending on whether the home server is an LCS/OCS server.
	 */
	boolean  isRTCEnabled                                         = false;
	boolean  isO365Enabled                                        = false;
	/**
	 * Kept as the string "true" or "false". When it is "true", executeO365NativeProps skips its
	 * Get-Mailbox probe and treats the user as having an Exchange Online mailbox.
	 */
	String isO365ExchangeUser									  = "false";
	/**
	 * Cleared when a Lync property read returns nothing. modifyUser then reports a runspace error
	 * for the pool instead of applying the requested Lync changes.
	 */
	boolean	 canConnectToLyncServer								  = true;
	/**
	 * PowerShell attribute names built by removeLyncAttributes from the form's Lync LDAP names. It
	 * stays null until then, and while it is null getLyncAttributeValues returns without reading
	 * anything.
	 */
	ArrayList selectedLyncAttributes                              = null;
	String lyncSIPAddress                                         = null;
	/**
	 * Domain controller used for Lync operations. It is looked up once from the user's container
	 * and then reused by getLyncAttributeValues.
	 */
	String dcFqdn                                                 = null;
	/**
	 * New password taken from the native props when a reset is requested. It is sent to the
	 * response page, audited only as a masked value, passed to orchestration, and handed to
	 * updatePwdInUserMgmtAction depending on the save-password setting.
	 */
	String password                                               = null;
	String passwordType                                           = null;
	/**
	 * PIN returned by the Lync server after setLyncPIN. It is shown on the response page and
	 * written to the Lync audit entry.
	 */
	String lyncPin                                                = null;
	/**
	 * msExchHomeServerName from AD. It picks the Exchange server details and the PowerShell path,
	 * and when it is absent an Exchange photo request falls back to the thumbnailPhoto attribute.
	 */
	String mailBoxServer                                          = null;
	/**
	 * New name set through modifyUserFullName. When non-null, updateAuditEntries adds a name audit
	 * entry.
	 */
	String modifiedFullName                                       = null;
	/**
	 * Raw pwdLastSet value. Zero, together with the userAccountControl test in
	 * fillMandatoryFields, sets the must-change-password-at-next-logon state.
	 */
	long   pwdLastSetValue                                        = 0l;
	ArrayList extendedRightsGuidList                              = new ArrayList();
	/**
	 * msExchVersion from AD. Zero skips the Exchange type lookup and the hide-from-address-lists
	 * update in modifyUser.
	 */
	Long msExchVersion                                            = 0L;
	/**
	 * Output of the custom script run at the end of a successful modification. It is passed to the
	 * response page.
	 */
	String customScriptResult                                     = "";
	long userFlagsValue                                           = 0L;
	/**
	 * The DN before an OU move. It is set only when a move is attempted and restored to null on a
	 * general move failure; a non-null value makes updateAuditEntries record move-from/move-to
	 * text and makes the disable policy look up the SID by the old DN.
	 */
	String oldDistinguishedName                                   = null;
	/**
	 * Custom attribute hashes built from the custom fields. modifyUser writes them in a second
	 * searchAndModifyUser call only after the main write is not SEVERE, and updateAuditEntries
	 * audits each one.
	 */
	ArrayList<Hashtable> customList;
	/**
	 * SIDs that hold Send-As on this user, as last read from AD. isSendAsListUpdated records that
	 * the list was loaded, so setSendAsList reads AD at most once per user.
	 */
	ArrayList<String> sendAsSIDList                               = new ArrayList<String>();
	boolean isSendAsListUpdated                                   = false;
	/**
	 * Result of the ACE check for the prevent-deletion setting, read in getADValues when the form
	 * asks for it.
	 */
	boolean preventDeletion                                       = false;
	boolean isGsuiteConfigured                                    = false;
	/**
	 * Text returned by the disable policy. updateAuditEntries appends it to the audited status.
	 */
	String disablePolicyMessage									  = "";
	/**
	 * Execute-form layout given to doAction. It is passed to fillModifiedFields when the changed
	 * fields are collected.
	 */
	FcLayout executeFormLayout                                     = null;
	/**
	 * Attribute values supplied by the caller through setFieldValueList. modifyUser lays them over
	 * the client values and reads o365ObjectID from them before asking Office 365 for the id.
	 */
	Properties fieldValueList									  = new Properties();
	DataObject auditDataObject									  = null;
	/**
	 * Passed to fillModifiedFields; it decides whether AD values may be overwritten by the form.
	 */
	boolean isOverWriteADValue                                    = true;
	/**
	 * Per-step results of the disable policy. updateAuditEntries turns them into audit entries.
	 */
	HashMap disablePolicyStatusMap = new HashMap();
	boolean isCopyObjectApplied                                   = false;
	String managerDN                                              = "";
	ArrayList extendedRightProps                                  = null;
	/**
	 * True until fillMandatoryFields has queried the can't-change-password state once. It is then
	 * set to false, so later calls with the one-argument overload skip the extra AD query.
	 */
	boolean getUserFlags                                          = true;
	/**
	 * Maps the new mail address to the user's GUID for the GSuite sync thread started in
	 * modifyUser.
	 */
	Hashtable<String, String> emailVsGuidMap                                          = new Hashtable<String, String>();
	/**
	 * GSuite settings loaded in doAction. A null or empty value skips the GSuite sync.
	 */
	Hashtable GSuiteDetails								= null;
	/**
	 * When set, addAttributeToNativeProps passes it to the property conversion under the key
	 * triggeredBy.
	 */
	protected Long triggeredBy = null;
	/**
	 * Used only when isMgmtBulkModification is true: modifyUser stores the AD container and
	 * isUserData=false in it before converting field values.
	 */
	Properties configProps                                        = null;
	/**
	 * Chooses the bulk path in modifyUser (value conversion with configProps) and the
	 * bulk-template report id in updateAuditEntries.
	 */
	boolean isMgmtBulkModification                                = false;
	boolean isWFBulkAction = false;
	/**
	 * Helpdesk domain settings, loaded on first use. modifyUser reads DEFAULT_NAMING_CONTEXT from
	 * it as the search base for the LDAP writes.
	 */
	Properties hdtConfiguredProperties                            = null;
	/**
	 * Groups the login may remove the user from, fetched once per instance when the first group
	 * removal runs.
	 */
	ArrayList groupListForRemoveAction                       = null;

	/**
	 * Attributes requested with every read so that fillMandatoryFields can work out the recipient,
	 * Lync, manager and O365 state. getMandatoryFields hands callers a fresh copy.
	 */
	String[] mandatoryFields                                      ={"userPrincipalName","sAMAccountName","name","distinguishedName",
		"legacyExchangeDN","mailNickname","targetAddress","homeMDB","userAccountControl",
		"msExchHomeServerName","pwdLastSet","msExchVersion","proxyAddresses",
		"msRTCSIP-PrimaryHomeServer","msRTCSIP-UserEnabled","msRTCSIP-PrimaryUserAddress",
		"msRTCSIP-OptionFlags","msNPAllowDialin","manager","o365ObjectID"};
	/**
	 * The msRTCSIP- attribute names grouped as LCS fields.
	 */
	String[] lcsFields = { "msRTCSIP-Line", "msRTCSIP-PrimaryHomeServer","msRTCSIP-LineServer", 
							"msRTCSIP-InternetAccessEnabled", "msRTCSIP-UserEnabled",
						"msRTCSIP-OptionFlags", "msRTCSIP-ArchivingEnabled",
						"msRTCSIP-PrimaryUserAddress","msRTCSIP-FederationEnabled"};
	/**
	 * Parallel to lyncPowershellAttributeNames: removeLyncAttributes maps the name at index i here
	 * to the PowerShell name at the same index, so both arrays must keep the same length and
	 * order. For example, lyncSipAddress at index 9 maps to SipAddress.
	 */
	private static String[] productLyncLdapNames = {"lyncMobilityPolicy","lyncLocationPolicy","lyncExternalAccessPolicy","lyncArchivingPolicy","lyncClientVersionPolicy","lyncRegistrarPoolName","lyncVoicePolicy","lyncConferencePolicy","lyncTelephonyType","lyncSipAddress","lyncDialPlanPolicy","lyncLineUri","lyncPinPolicy","lyncLineServerUri","lyncClientPolicy","lyncPIN"};
	private static String[] lyncPowershellAttributeNames = {"MobilityPolicy","LocationPolicy","ExternalAccessPolicy","ArchivingPolicy","ClientVersionPolicy","RegistrarPool","VoicePolicy","ConferencingPolicy","Telephony","SipAddress","DialPlan","LineURI","PinPolicy","LineServerURI","ClientPolicy","IsPINSet"};
	/**
	 * A form field whose first attribute matches one of these names, ignoring case, is marked
	 * restricted and unauthorized by restrictFieldsFromEditing.
	 */
	String[] restrictedFields                                     = {"msExchHomeServerName","homeMDB","msExchAdminGroup","msRTCSIP-PrimaryHomeServer"};
	/**
	 * Recipient conversions chosen in modifyUser by comparing the user's current sub-tab with the
	 * template's. The else-if chain sets at most one of them per run; each selects a branch in
	 * updateExchProperties and an audit line in updateAuditEntries.
	 */
	boolean mailToNoMail                                          = false;
	boolean mailboxToNoMail                                       = false;
	boolean noMailToMail                                          = false;
	boolean noMailtoMailbox                                       = false;
	String o365UserPrincipalName								  = ""; //NO I18N

	/**
	 * Mail sub-tab codes returned by getSelectedSubTab. modifyUser compares them as the literals
	 * 0, 1 and 2 with getTemplateSelectedSubTab, so these values must not change.
	 */
	public static int NO_MAIL_USER                                = 0;
	public static int MAIL_BOX_ENABLED_USER                       = 1;
	public static int MAIL_ENABLED_USER                           = 2;

	/**
	 * Lync sub-tab codes returned by getLyncSelectedSubTab. When a user is flagged as both LCS and
	 * Lync, LCS wins.
	 */
	public static int NO_LCSLYNC_USER                             = 0;
	public static int LCS_ENABLED_USER                            = 1;
	public static int LYNC_ENABLED_USER                           = 2;
	/**
	 * Office 365 sub-tab codes returned by getO365SelectedSubTab.
	 */
	public static int NO_O365_USER                                = 0;
	public static int O365_ENABLED_USER                           = 1;
	/**
	 * When true, and when not in workflow execution, Office 365 changes are refused unless the
	 * tenant is among the operator's delegated tenants.
	 */
	private boolean isDelegationCheckNeeded = true;

	/**
	 * Same as the nine-argument overload, with no execute-form layout.
	 */
	public void doAction(Long creationId,String domainName, FcLayout executeLayout,FcFormDataContainer fromClientData, FcFormDataContainer userData,
			FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId)
	{
		doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId, null);
	}

	/**
	 * Stores the request's containers and ids in fields, loads the cached GSuite details, and runs
	 * modifyUser. Nothing is returned: callers read the outcome from nativeStatusProps and the
	 * other fields afterwards.
	 */
	public void doAction(Long creationId,String domainName, FcLayout executeLayout,FcFormDataContainer fromClientData, FcFormDataContainer userData,
			FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm)
	{
		this.creationId           = creationId;
		this.executeLayout        = executeLayout;
		this.fromClientData       = fromClientData;
		this.userData             = userData;
		this.adData               = adData;
		this.fcIamApps            = fcIamApps;
		this.loginId              = loginId;
		this.executeFormLayout    = executeLayoutForm;
		this.GSuiteDetails        = GoogleAppMgmtHandler.getGSuiteDetailsForCache();
		modifyUser();
	}	


	/**
	 * Clears the per-user fields after the superclass reset so one instance can process another
	 * user. Fields not listed here, such as authorizedOUList, auditLogProps, configProps and the
	 * four mail conversion flags, keep their values.
	 */
	public void reInit()
	{
		super.reInit();
		fullName                    = "";
		samAccountName              = "";
		distinguishedName           = "";
		guid                        = "";
		objectID                    = "";
		searchString                = "";
		groupList                   = null;
		nativeStatusProps           = new Properties();
		legacyExchangeDN            = "";
		mailNickname                = null;
		mailboxDatabase             = null;
		isMailBoxEnabledUser        = false;
		isMailEnabledUser           = false;
		isRTCEnabled                = false;
		isO365Enabled               = false;
		canConnectToLyncServer      = true;
		selectedLyncAttributes 		= null;
		lyncSIPAddress              = null;
		dcFqdn                      = null;
		password                    = null;
		passwordType                = null;
		lyncPin                     = null;
		mailBoxServer               = null;
		modifiedFullName            = null;
		pwdLastSetValue             = 0;
		extendedRightsGuidList      = new ArrayList();
		msExchVersion               = 0L;
		customScriptResult          = "";
		userFlagsValue              = 0L;
		oldDistinguishedName        = null;
		customList                  = null;
		sendAsSIDList               = new ArrayList<String>();
		isSendAsListUpdated         = false;
		preventDeletion             = false;
		disablePolicyMessage		= "";
		
		executeFormLayout			= null;
		fieldValueList				= new Properties();
		isOverWriteADValue          = true;
		isCopyObjectApplied         = false;
		getUserFlags                = true;
	}

	/**
	 * Passed on to fillModifiedFields in modifyUser.
	 */
	public void setisOverWriteADValue (boolean isOverWriteADValue) {
		this.isOverWriteADValue = isOverWriteADValue;
	}

	public boolean getisOverWriteADValue () {
		return this.isOverWriteADValue;
	}
	/**
	 * Passed on to fillModifiedFields in modifyUser together with isOverWriteADValue.
	 */
	public void setisCopyObjectApplied (boolean isCopyObjectApplied) {
		this.isCopyObjectApplied = isCopyObjectApplied;
	}

	public boolean getisCopyObjectApplied () {
		return this.isCopyObjectApplied;
	}

	/**
	 * GUID of the user to modify. It is the identity used for the reads, the O365 id lookup and
	 * the auto-reply command; the disable policy expects it in '{...}' form and passes only the
	 * text between the braces.
	 */
	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public String getGuid()
	{
		return this.guid;
	}
	/**
	 * Returns a new list each time, so callers may change it without touching mandatoryFields.
	 */
	public ArrayList getMandatoryFields()
	{
		ArrayList ar = new ArrayList();
		Collections.addAll(ar,mandatoryFields);
		return ar;
	}

	/**
	 * Caller-supplied attribute values that modifyUser merges into the LDAP value map.
	 */
	public void setFieldValueList (Properties fieldValue)
	{
		this.fieldValueList = fieldValue;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}
	public void setLoginId(Long loginId)
	{
		this.loginId = loginId;
	}

	/**
	 * Hands a CSV import for the user-modification category to FcBulkExecuteFormFlow, with the
	 * delegation values for this login and domain, and returns its success flag.
	 */
	public boolean importCSVDetailsForAutomation(Long objectCreationId,DataObject dataObj,JSONObject errorDetailsObj,Vector headerVector,ArrayList<Vector> list,Long loginId,AdventNetResourceBundle rb,String domainName,Long selectedLayoutId,boolean isTemplateHeaderAvailable,int templateHeaderIndex){
		boolean status = FcBulkExecuteFormFlow.addObjectDetailsForCreation(objectCreationId, null, dataObj, errorDetailsObj, headerVector, list, FcExecuteActionConstants.userModificationTemplateCategoryId, loginId, rb, domainName, isTemplateHeaderAvailable, templateHeaderIndex, selectedLayoutId, false, FcLayoutUtil.getDPValues(loginId,domainName,rb),isAutoExecution,unMappedADObjects);
		return status;
	}

	public void setAuthorizedOUList(ArrayList authorizedOUList){
		this.authorizedOUList = authorizedOUList;
	}

	/**
	 * Sets the Office 365 object id directly; fillMandatoryFields sets it the same way while
	 * reading.
	 */
	public void setO365ObjectId (String objectId)
	{
		objectID = objectId;
	}

	public String getO365ObjectId () {
		return objectID;
	}

	/**
	 * Marks every field whose first attribute is in restrictedFields as restricted and
	 * unauthorized. Each field must carry at least one attribute, because index 0 is read without
	 * a size check.
	 */
	public void restrictFieldsFromEditing(FcFormDataContainer fcLayoutTabFields)
	{
		for(Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();e.hasMoreElements();)
		{
			FcLayoutField fcLayoutField       = e.nextElement();
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

			String ldapName = fcAttributesList.get(0).getAttribLdapName();

			for(int i=0;i<restrictedFields.length;i++)
			{
				if(restrictedFields[i].equalsIgnoreCase(ldapName))
				{
					fcLayoutField.setIsRestricted(true);
					fcLayoutField.setIsAuthorized(false);
				}
			}
		}
	}

	/**
	 * Reads the current AD, Exchange and Lync values for the given fields and pushes them into
	 * their components through fillADValues. Any exception is printed and the containers keep
	 * whatever was filled before it.
	 */
	public void getADValues( Long templateCategoryId, FcFormDataContainer fcLayoutTabFields, FcFormDataContainer adDataContainer,Long loginId )
	{
		try{

			// LDAP names of the requested fields for this template category.
			ArrayList attribList                         = FcExecuteFormFlow.getLDAPNames( templateCategoryId, fcLayoutTabFields);

			Properties valuesList                        = new Properties();
			// Lync attributes are removed from the LDAP request and recorded in
			// selectedLyncAttributes, because they are read separately through PowerShell in
			// getLyncAttributeValues.
			removeLyncAttributes( attribList );
			// get the AD properties of the object
			if(!attribList.isEmpty())
			{
				// Skipped when nothing is left to read, so valuesList stays empty and only the
				// Lync values may fill it.
				valuesList                               = FcExecuteFormFlow.getObjectProperties( guid, domainName, loginId, attribList, fcLayoutTabFields,objectID );
			}
			// Without a "userFlags" attribute in the request the two-argument variant passes
			// false; either way the one-argument call below then runs as well, so the mandatory
			// fields are filled a second time. distinguishedName is set here for the send-as and
			// preventDeletion lookups below.
			if(!attribList.contains("userFlags"))
			{
				fillMandatoryFields( valuesList, false );
			}
			else
			{
				fillMandatoryFields( valuesList );
			}
			fillMandatoryFields( valuesList);
			// Send-As is not an LDAP attribute here. The SIDs are read separately by DN, and the
			// flag stops setSendAsList from reading them again.
			if(attribList.contains("sendAs"))//NO I18N
			{
				sendAsSIDList                            = getSendAsList(distinguishedName);
				isSendAsListUpdated                      = true;
			}
			// setting send as details to the map in case of update from AD
			if(isSendAsListUpdated)
			{
				valuesList.put("sendAs", sendAsSIDList);
			}
			// Auto-reply settings come from the Exchange server as a six-element list (see
			// getAutoReplyDetails) stored under AutoReply.
			if(attribList.contains("AutoReply")){             
				ArrayList autoReplyDetails = getAutoReplyDetails();
				valuesList.put("AutoReply", autoReplyDetails);
			}

			// The prevent-deletion state is worked out from the ACEs on the user's DN and stored
			// as a one-element list holding "true" or "false".
			if(attribList.contains("preventDeletion") && distinguishedName!="")
			{
				preventDeletion = ADHandler.getACEsFromDN(domainName, this.loginId, distinguishedName, "preventDeletion", "");
				ArrayList temp = new ArrayList();
				temp.add(String.valueOf(preventDeletion));
				valuesList.put("preventDeletion", temp);
			}	
            
			// The Lync values are merged last, so they replace any key of the same name that came
			// from the LDAP read.
			Properties lyncAttribValuesList = getLyncAttributeValues();
			if(lyncAttribValuesList!=null){
				valuesList.putAll(lyncAttribValuesList);
			}
			// The final true asks the components to show the AD values.
			fillADValues( fcLayoutTabFields, adDataContainer, valuesList, loginId,true );
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * Copies the lists that setO365MemberOfAndRoles and the read placed in valuesList into the
	 * inherited existing-O365 fields. A missing key leaves the earlier value in place, so this
	 * must run after setO365MemberOfAndRoles.
	 */
	public void fillO365MandatoryFields(Properties valuesList)
	{
		ArrayList o365RolesList = (ArrayList) valuesList.get("existingO365Roles");// NO I18N
    	if(o365RolesList!=null){
    		 this.existingO365Roles = o365RolesList; 
    	 }  
		 ArrayList o365GroupMembersList = (ArrayList) valuesList.get("existingO365Members");// NO I18N
	        if(o365GroupMembersList!=null){
	           this.existingO365GroupMembers = o365GroupMembersList; 
	        }
	        ArrayList<Properties> o365LicenseList = (ArrayList) valuesList.get("Licenses");// NO I18N
	        if(o365LicenseList!=null){
	           this.existingO365Licenses = o365LicenseList; 
	        }
	}

	 /**
	  * Reads the selected Lync attributes through PowerShell on the user's home server. Returns
	  * null when Lync is off, nothing was selected, or an exception occurred; an empty or null
	  * result clears canConnectToLyncServer.
	  */
	 public Properties getLyncAttributeValues(){
		 Properties lyncAttribValuesList = null;
		 try
			{
				if(isLyncEnabled&&selectedLyncAttributes!=null)
				{
					// skip the mobility policy attribute for older server versions
					if(this.lyncServerVersion.compareTo(327680L) <= 0)
					{
						selectedLyncAttributes.remove("MobilityPolicy");
					}	

					if(!selectedLyncAttributes.isEmpty()){


						// The DC is looked up from the user's container only once, and then kept
						// in the field for later calls.
						if(dcFqdn==null)
						{
							dcFqdn            = getValidDCForLyncOperations(domainName ,loginId,StrUtil.getContainerDNFromDN(distinguishedName));
						}
						// RegistrarPool and SipAddress are always requested, even when the form
						// did not ask for them.
						String[] mandatoryLyncAttributes = {"RegistrarPool","SipAddress"};
						for(int i=0;i<mandatoryLyncAttributes.length;i++)
						{
							if(!selectedLyncAttributes.contains(mandatoryLyncAttributes[i]))
							{
								selectedLyncAttributes.add(mandatoryLyncAttributes[i]);
							}
						}
						lyncAttribValuesList = FcExecuteFormFlow.getLyncProperties(distinguishedName, this.rtcHomeServer, dcFqdn, selectedLyncAttributes, this.domainName, loginId);
						if(lyncAttribValuesList==null||lyncAttribValuesList.isEmpty())
						{
							canConnectToLyncServer      = false;
						}
					}
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return lyncAttribValuesList;
	}
	public Long getLyncServerVersion(){
		return this.lyncServerVersion;
	}
	/**
	 * Returns [AutoReplyState, ExternalAudience, InternalMessage, ExternalMessage, StartTime,
	 * EndTime] in that order, or an empty list when the server returns an empty string or any step
	 * fails. Percentage line-height styles are stripped from both messages; for example
	 * 'line-height:115%;' is removed entirely.
	 */
	public  ArrayList getAutoReplyDetails() {
		Properties exchangeServerDetails;
		String message = "";
		ArrayList dbValuesList =  new ArrayList();
		try {
			
			exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailBoxServer);
			message = ADHandler.getAutoReplyList(domainName, loginId, exchangeServerDetails, guid);
			if(!message.equals("")){
			String LineHeightRegex = "line-height:[0-9]+%;";
			JSONObject jObject  = new JSONObject(message);
			dbValuesList.add(jObject.getString("AutoReplyState"));
			dbValuesList.add(jObject.getString("ExternalAudience"));
			dbValuesList.add(jObject.getString("InternalMessage").replaceAll(LineHeightRegex, ""));
			dbValuesList.add(jObject.getString("ExternalMessage").replaceAll(LineHeightRegex, ""));
			dbValuesList.add(jObject.get("StartTime").toString());
			dbValuesList.add(jObject.get("EndTime").toString());
			}
		} catch (Exception e) {
			System.out.println("Exception "+e);
		}		
		
		return dbValuesList;
	}         
	/**
	 * Makes the Send-As list in AD equal to clientDNList with one delete call and one add call.
	 * For example, AD {A,B} and client {B,C}: B is taken out of both copies, A is deleted and C is
	 * added. Errors from either call are joined and reported as a warning.
	 */
	public void setSendAsList(ArrayList clientDNList)
	{
		if(!isSendAsListUpdated)
		{
			sendAsSIDList          = getSendAsList(distinguishedName);
			isSendAsListUpdated = true;
		}

		ArrayList addSendAsSID = new ArrayList();
		ArrayList delSendAsSID = new ArrayList();
		ArrayList sIDListFromAD      = (ArrayList)sendAsSIDList.clone();
		ArrayList clientDNListCopy   = (ArrayList)clientDNList.clone();
		String sIDString               = "";
		// When a SID matches, removing it from clientDNListCopy shifts the later items left, so i
		// is stepped back to test the item that now sits at the same index.
		for(int i=0; i<clientDNListCopy.size(); i++)
		{
			sIDString = (String) clientDNListCopy.get(i);
			if(sIDListFromAD.contains(sIDString))
			{
				sIDListFromAD.remove(sIDString);
				clientDNListCopy.remove(sIDString);
				i--;
			}
		}

		Hashtable resultPropAdd          = new Hashtable();
		Hashtable resultPropDelete       = new Hashtable();
		String errorMsg                = "";

		if(!sIDListFromAD.isEmpty())
		{
			resultPropDelete = updateSendAsAttribute(sIDListFromAD,this.distinguishedName,"delete");// No I18N

			errorMsg = getErrorStringForSendAs(resultPropDelete, errorMsg);
		}
		if(!clientDNListCopy.isEmpty())
		{
			resultPropAdd = updateSendAsAttribute(clientDNListCopy,this.distinguishedName,"add");// No I18N

			errorMsg = getErrorStringForSendAs(resultPropAdd, errorMsg);
		}
		if(!errorMsg.equals(""))
		{
			setSendAsErrorMsg(errorMsg);
		}
	}
	/**
	 * Appends a warning entry to CREATION_MESSAGE as a list of hashes, so it suits the single-user
	 * message format only, and sets the status to WARNING.
	 */
	public void setSendAsErrorMsg(String testString) {
		Hashtable hash            = new Hashtable();
		hash.put("ERROR_MESSAGE",testString);// NO I18N
		if(nativeStatusProps.get("CREATION_MESSAGE")==null){// NO I18N
			nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());// NO I18N
		}
		((ArrayList) nativeStatusProps.get("CREATION_MESSAGE")).add(hash);// NO I18N

		nativeStatusProps.setProperty("CREATION_STATUS","WARNING");// NO I18N
		nativeStatusProps.setProperty("CREATION_IMAGE","/images/alert.gif");// NO I18N
		nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");// NO I18N
		
	}
	/**
	 * Same as the six-argument overload, with no config properties.
	 */
	public void fillADValues(FcFormDataContainer fcFormDataContainer,FcFormDataContainer adDataContainer,Properties valuesList, Long loginId, boolean showADValue)
	{
		fillADValues(fcFormDataContainer,adDataContainer,valuesList, loginId, showADValue, null);
	}

    /**
     * Gives every field component the shared context (domain, login, Exchange admin group,
     * sAMAccountName, flags, group details, sub-tab) and lets it set its own value from
     * valuesList. Exceptions are printed and the remaining fields are skipped.
     */
    public void fillADValues(FcFormDataContainer fcFormDataContainer, FcFormDataContainer adDataContainer , Properties valuesList, Long loginId,boolean showADValue,Properties configProps){
        try{
            Enumeration<FcLayoutField> e=fcFormDataContainer.elements(); 
            while(e.hasMoreElements()){    
                FcLayoutField fcLayoutField= e.nextElement();
                Properties prop=new Properties();
                prop.put("domainName", domainName);
                prop.put("loginId",loginId);
                if(authObject != null){
                    prop.put("authObj", authObject);
                }
                prop.put("isWorkflowMode", isWorkFlowMode || isWorkflowExcution);
                prop.put("legacyExchangeDN",legacyExchangeDN);
                prop.put("samAccountName",samAccountName);
                prop.put("cantChangePwdValue",cantChangePwdValue);
                prop.put("msExchVersion", msExchVersion);
                prop.put("groupDetailsTable",groupDetailsTable);
                prop.put("adSelectedSubTab",getSelectedSubTab());
                // For the components with id 42 or 62, once memberOfList is loaded, only memberOf
                // and primaryGroupID are passed. Those components then see the authorized list
                // built by setMemberOfValues, including the primary group, instead of the raw AD
                // values.
                if(valuesList.containsKey("primaryGroupID") && memberOfList != null && (fcLayoutField.getComponentId().longValue() == 42 || fcLayoutField.getComponentId().longValue() == 62)){
                    Properties tempProp = new Properties();
                    tempProp.put("memberOf",memberOfList);
                    tempProp.put("primaryGroupID", valuesList.get("primaryGroupID"));
                    fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField,adDataContainer,tempProp,prop,showADValue,configProps);
                }
                else{
                    fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField,adDataContainer,valuesList,prop,showADValue,configProps);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the getUserFlags field, so the can't-change-password lookup happens only on the first
     * call for a user.
     */
    @Override
    public void fillMandatoryFields(Properties valuesList) {
        fillMandatoryFields(valuesList, getUserFlags);
    }

    /**
     * Takes the first element of each single-valued attribute list into a field. A missing key
     * leaves the field unchanged, so values from an earlier call survive a later partial read.
     */
    @Override
    public void fillMandatoryFields(Properties valuesList, boolean getUserFlags) {
        try{
            ArrayList legacyDNValueList=(ArrayList)valuesList.get("legacyExchangeDN");
            if(legacyDNValueList!=null){
                String legacyDN = (String)legacyDNValueList.get(0);
                // For example, '/o=Org/ou=Group/cn=Recipients/cn=jdoe' gives '/o=Org/ou=Group'.
                // The match ignores case, but the prefix keeps its original casing.
                int index=legacyDN.toLowerCase().lastIndexOf("/cn=recipients/cn=");
                if (index!=-1) {
                    legacyExchangeDN=legacyDN.substring(0,index);
                }
            }
            ArrayList targetAddressValueList=(ArrayList)valuesList.get("targetAddress");
            if(targetAddressValueList!=null){
                existingTargetAddress = (String)targetAddressValueList.get(0);
            }
            ArrayList mailNicknameValueList=(ArrayList)valuesList.get("mailNickname");
            if(mailNicknameValueList!=null){
                mailNickname = (String)mailNicknameValueList.get(0);
            }
            ArrayList mailBoxDatabaseValueList=(ArrayList)valuesList.get("homeMDB");
            if(mailBoxDatabaseValueList!=null){
                mailboxDatabase =  (String)mailBoxDatabaseValueList.get(0);
            }
            ArrayList mailBoxServerValueList=(ArrayList)valuesList.get("msExchHomeServerName");
            if(mailBoxServerValueList!=null){
                mailBoxServer =  (String)mailBoxServerValueList.get(0);
            }
            ArrayList mailBoxServerVersionList=(ArrayList)valuesList.get("msExchVersion");
            if(mailBoxServerVersionList!=null){
                // A non-numeric value throws here; the outer catch then prints it and skips every
                // step below.
                msExchVersion =  Long.parseLong((String)mailBoxServerVersionList.get(0));
            }
            ArrayList distinguishedNameValueList=(ArrayList)valuesList.get("distinguishedName");
            if(distinguishedNameValueList!=null){
                distinguishedName =(String)distinguishedNameValueList.get(0);
                // The DN is also given to fcNativeProperties, which is used when the native
                // property lists are built.
                fcNativeProperties.setDN(distinguishedName);
            }
            ArrayList fullNameValueList=(ArrayList)valuesList.get("name");
            if(fullNameValueList!=null){
                fullName = (String)fullNameValueList.get(0);
            }
            ArrayList uacValueList=(ArrayList)valuesList.get("userAccountControl");
            if(uacValueList!=null){
                userAccountControlValue = new Long((String)uacValueList.get(0));
            }
            ArrayList pwdLastSetList=(ArrayList)valuesList.get("pwdLastSet");
            if(pwdLastSetList != null){
                pwdLastSetValue = Long.parseLong((String)pwdLastSetList.get(0));
                Long uacValue = 0L;
                if(uacValueList != null){
                    uacValue = new Long((String)uacValueList.get(0));
                }
                // Must-change-password is inferred when pwdLastSet is 0 and bit 65536 of
                // userAccountControl is clear. For example, pwdLastSet 0 with UAC 512 gives true,
                // and with UAC 66048 (65536+512) gives false.
                changePwdAtNextLogonValue = (pwdLastSetValue == 0L) && ((uacValue.longValue() & 65536) != 65536);
            }
            ArrayList list=(ArrayList)valuesList.get("memberOf");
            ArrayList primaryGrpList = (ArrayList)valuesList.get("primaryGroupID");
            int dataLevel = 0;
            if(valuesList.get("memberOfScope") != null){
                dataLevel = (Integer)valuesList.get("memberOfScope");
            }
            // memberOfScope sets the scope used to resolve groups; it defaults to 0 when absent.
            setMemberOfValues(list,primaryGrpList,dataLevel);
            ArrayList proxyAddressesValueList=(ArrayList)valuesList.get("proxyAddresses");
            if(proxyAddressesValueList!=null){
                existingProxyAddresses = proxyAddressesValueList;
            }
            ArrayList samAccountNameValueList=(ArrayList)valuesList.get("sAMAccountName");
            if(samAccountNameValueList!=null){
                samAccountName = (String)samAccountNameValueList.get(0);
            }
            ArrayList managerValueList=(ArrayList)valuesList.get("manager");
            if(managerValueList!=null){
                managerDN = (String)managerValueList.get(0);
            }
            // A user who has both homeMDB and targetAddress counts as mailbox-enabled, because the
            // mailbox test comes first.
            if(mailboxDatabase!=null && mailNickname!=null){
                isMailBoxEnabledUser = true;
            }
            else if(existingTargetAddress!=null && mailNickname!=null){
                isMailEnabledUser =true;
            }
           
            if(getUserFlags){
                // UAC of exactly 512 or 514 uses one lookup, and every other value uses
                // getUserCantChangePwd. The flag is then cleared so the lookup is not repeated.
                if(userAccountControlValue.longValue() == 512L || userAccountControlValue.longValue()==514L){
                    cantChangePwdValue = ADHandlerForMgmt.checkCantChangePassword(domainName,loginId,samAccountName,distinguishedName);
                }
                else{
                     cantChangePwdValue = ADHandler.getUserCantChangePwd(domainName,loginId,distinguishedName);
                }
                this.getUserFlags = false;
            }
            ArrayList lyncServerValueList = (ArrayList)valuesList.get("msRTCSIP-PrimaryHomeServer");
            if(lyncServerValueList != null && lyncServerValueList.size() > 0){
                rtcHomeServer = (String)lyncServerValueList.get(0);
                lyncServerVersion = LCSServerHandler.getLyncServerVersion(rtcHomeServer);
                ArrayList lyncEnabledValueList = (ArrayList)valuesList.get("msRTCSIP-UserEnabled");
                if(lyncEnabledValueList != null && lyncEnabledValueList.size() > 0){
                    String valueString=(String)lyncEnabledValueList.get(0);
                   // "1", or "true" in any case, enables RTC; any other value disables it.
                   if("1".equals(valueString) || "true".equalsIgnoreCase(valueString))
                    isRTCEnabled = true;
                   else
                       isRTCEnabled = false;
                }
                // An LCS/OCS home server puts the enabled state into isLcsEnabled and also reads
                // the option flags; any other server puts it into isLyncEnabled. The other flag is
                // forced to false in each branch.
                if(LCSServerHandler.isOcsLcsServer(rtcHomeServer)){
                    ArrayList lyncOptionFlagsValueList = (ArrayList)valuesList.get("msRTCSIP-OptionFlags");
                    if(lyncOptionFlagsValueList != null && lyncOptionFlagsValueList.size() > 0){
                         lcsOptionFlagsValue = Long.parseLong((String)lyncOptionFlagsValueList.get(0));
                    }
                    isLcsEnabled = isRTCEnabled;
                    isLyncEnabled = false;
                }
                else{
                    isLyncEnabled = isRTCEnabled;
                    isLcsEnabled = false;
                }
            }
            ArrayList lyncRegPoolList = (ArrayList)valuesList.get("lyncRegistrarPoolName");
            if(lyncRegPoolList != null && lyncRegPoolList.size() > 0){
                lyncPoolName = (String)lyncRegPoolList.get(0);
            }
            // For Lync users the registrar pool defaults to the server's DNS host name only when
            // the read returned none. The primary SIP address is copied under lyncSipAddress so
            // the Lync component finds it under its own name.
            if(isLyncEnabled){
                Properties lcsServerDetails = LCSServerHandler.getLCSLyncServerProperties(rtcHomeServer);
                    if(lcsServerDetails != null && lcsServerDetails.get("DNS_HOST_NAME") != null){
                        String referrerPoolName = (String)lcsServerDetails.get("DNS_HOST_NAME");
                        ArrayList regPoolList = new ArrayList();
                        regPoolList.add(referrerPoolName);
                        if(valuesList.get("lyncRegistrarPoolName") == null){
                            valuesList.put("lyncRegistrarPoolName" ,regPoolList);
                        }
                        if(valuesList.get("msRTCSIP-PrimaryUserAddress") != null){
                            ArrayList sipAddressList = (ArrayList)valuesList.get("msRTCSIP-PrimaryUserAddress");
                            valuesList.put("lyncSipAddress" ,sipAddressList.clone());
                        }
                    }
            }
            // isO365ExchangeUser only ever changes to "true" here; the presence of the key is
            // enough, whatever its value.
            if(valuesList.containsKey("o365ObjectID")){
                setO365ObjectId((String)valuesList.get("o365ObjectID"));
                if(objectID != null && objectID.length() >0 ){
                    isO365Enabled = true;
                }
                if(valuesList.containsKey("isO365ExchangeUser"))
                    isO365ExchangeUser = "true";
            }
           
            // setO365MemberOfAndRoles writes the existingO365Members and existingO365Roles keys
            // that fillO365MandatoryFields then reads, so the order matters.
            setO365MemberOfAndRoles(valuesList);
            fillO365MandatoryFields(valuesList);
            mgmtLog.log(Level.INFO," Mail Box Enabled User : "+isMailBoxEnabledUser);
            mgmtLog.log(Level.INFO," Mail Enabled User : "+isMailEnabledUser);
            mgmtLog.log(Level.INFO," LCS/OCS user : "+isLcsEnabled);
            mgmtLog.log(Level.INFO," Lync/SFB user : "+ isLyncEnabled);
            mgmtLog.log(Level.INFO," Lync/OCS enabled or not : "+isRTCEnabled);
            mgmtLog.log(Level.INFO," O365 enabled or not : "+isO365Enabled);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

 /**
  * Converts the client and custom field values into attribute form and lets the inherited
  * getProperties fill fcNativeProperties for the user category. Only groupList is kept from the
  * result.
  */
 public void preMgmtActions() throws Exception{
        FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
        FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
        Properties prop = new Properties();
        prop.put("domainName",domainName);
        Properties ldapVsValueProps = FcGroupMgmtHandler.getInstance().getLdapVsValues(fromClientData,prop);        
        FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
        FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
        FcNativeProperties fcNativeProperties = this.fcNativeProperties;
        getProperties(true,fromClientData,fcNativeProperties,ldapVsValueProps,"user",FcExecuteActionConstants.userModificationTemplateCategoryId);
        ldapVsValueProps=fcNativeProperties.getProps();
        groupList=fcNativeProperties.getGroupList();
    }

    /**
     * Turns the requestId returned by createRequest into status: -2 OU failure, -3 description too
     * long, -4 nothing modified, -1 failure, and any other value success with the id. Outside a
     * trial edition, a missing Workflow license gives SEVERE whatever the id. In bulk mode no
     * per-request message is set.
     */
    @Override
    public void setStatusMsgForWorkFlowResponse(HttpServletRequest request,Long requestId){
        
        request.setAttribute("statusProps",nativeStatusProps);  
        request.setAttribute("password", password);
        request.setAttribute("passwordType",passwordType);
        request.setAttribute("lyncPin",lyncPin);
        request.setAttribute("customScriptResult",customScriptResult);
        Boolean errorId=LicenseMgr.getInstance().isModuleLicensed("Workflow");
        if(!LicenseMgr.getInstance().isTrailEdition() && !errorId){
            nativeStatusProps.setProperty("STATUS_MESSAGE",LicenseMgr.getInstance().getlicenseMessage("Workflow",rb));
            nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
        }
        else {
            if(isBulkMgmt){
                // if Bulkmgmt Display Only overall Status Message
            }
            else{
                if(requestId.compareTo(new Long(-2))==0){
                    nativeStatusProps.setProperty("STATUS_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"),requestId.toString()));
                    nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
                }else if(requestId.compareTo(new Long(-3))==0){
                     ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
                     messageList = (ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
                     if(messageList == null){
                         messageList = new ArrayList<Hashtable>();
                     }
                     Hashtable errorHash = new Hashtable();
                     errorHash.put("ERROR_MESSAGE" , MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.alert_desc_should_not_exceed_1024_characters"),requestId.toString()));
                     messageList.add(errorHash);
                     nativeStatusProps.put("CREATION_MESSAGE",messageList);
                     nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
                 }else if(requestId.equals(new Long(-4))){
                     nativeStatusProps.setProperty("STATUS_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.fc_layout_common.text_no_fields_are_modified"),requestId.toString()));
                    nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
                 }
                 else if(requestId.compareTo(new Long(-1))!=0){
                    nativeStatusProps.setProperty("STATUS_MESSAGE",MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.modify_single_user.message_success"),requestId.toString()));
                    nativeStatusProps.setProperty("CREATION_STATUS","SUCCESS");
                }
                else{
                    nativeStatusProps.setProperty("STATUS_MESSAGE",rb.getString("admp.mgmt.user_mgmt.modify_single_user.message_failure"));
                    nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
                }
            }
        }
         request.setAttribute("statusProps",nativeStatusProps);
    }   

	/**
	 * Saves the change as a workflow request instead of applying it. Returns -1 when Workflow is
	 * unlicensed outside a trial or on an exception, -2 when the container is outside the
	 * requester's OUs, -4 when nothing was modified, and otherwise the new request id.
	 */
	public Long createRequest(String domainName, JSONObject wfCreateRequestJson, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer aDData, Long loginId, Long layoutId, FcLayout executeFormLayout, Long templateCategoryId, HttpServletRequest request) {

		boolean isRequestCreated = false;
		Long requestId = -1L;
		try {
			this.domainName = domainName;
			this.fromClientData = fromClientData;
			this.userData = userData;
			this.adData = aDData;
			this.loginId = loginId;

			// -1: workflow is not licensed
			Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("Workflow");
			// A trial edition passes this check even without a Workflow license.
			if (!LicenseMgr.getInstance().isTrailEdition()) {
				if (!errorId) {
					return -1L;
				}

			}
			
			// Custom fields are kept in their own container so they are converted and stored apart
			// from the standard fields.
			customFieldsContainer = new FcFormDataContainer();
			customFieldsContainer.splitCustomFields(fromClientData,false);
			
			Long objectCreationId = FcExecuteFormFlow.getNewObjectCreationId();
			Long objectIndexId = FcExecuteFormFlow.getNewObjectIndexId(objectCreationId, layoutId, guid);

			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			creationId = objectCreationId;
			this.objectIndexId = objectIndexId;

			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);

			FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
			
			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);

			FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);

			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(userData);

			FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(userData);

			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(adData);

			FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(adData);

			// The user's original values are stored as the user-data rows and the submitted values
			// as the result-data rows, both under the same object index id.
			FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, userData, FcExecuteActionConstants.userModificationTemplateCategoryId);
			FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, fromClientData, FcExecuteActionConstants.userModificationTemplateCategoryId);

			ArrayList<String> selectedSubTabs = FcBulkExecuteFormFlow.getSelectedSubTabs(executeFormLayout);
			FcBulkExecuteFormFlow.updateDataObjectForSubTabs(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, selectedSubTabs, templateCategoryId);
			JSONArray selectedIamAppsJsonArray = executeFormLayout.getSelectedIamAppsJsonArray();
			FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, selectedIamAppsJsonArray, templateCategoryId);
			// The data object is added here, before the OU and change checks, so an early -2 or -4
			// return happens after these rows are stored.
			CommonUtil.getPersistence().add(dataObj);
			String containerName = FcLayoutUtil.getOUNameFromContainer(fromClientData);
			// With no container in the form, the OU comes from the user's current DN.
			if (containerName.equals("")) {
				containerName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
			}

			boolean isSelfRequest = wfCreateRequestJson.optLong("mode") == AutomationConstants.SELF_REQUEST_MODE;
			ArrayList ouList;
			// A self-request takes its OU list from the self-requester settings. The user's
			// current container is added when the form leaves the container unchanged, so a
			// request that does not move the user passes the OU check.
			if(isSelfRequest){
				ouList = SelfRequesterUtil.getOuDnList(domainName);
				if(FcLayoutUtil.getOUNameFromContainer(fromClientData).equals(FcLayoutUtil.getOUNameFromContainer(adData))){
					ouList.add(containerName);
				}
			}
			else {
				ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
			}
			// -2: the container is outside the requester's OU scope
			if ((ouList.size() > 0) && (!ouList.contains(containerName))) {
				boolean isExcludeChildOu;
				if(isSelfRequest){
					isExcludeChildOu = SelfRequesterUtil.isExcludeChildOu(domainName);
				} else {
					isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
				}
				
				// An OU list that lacks the container may still admit it through the OU tree: the
				// criteria match OUs equal to a listed OU (child OUs excluded) or ending with one
				// (child OUs included), and the expanded list is checked again.
				Criteria c;
				if (isExcludeChildOu) {
					c = OUUtil.getOUCriteriaWithEquals("ADSMOUDetails", ouList);
				} else {
					c = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", ouList);
				}

				ouList = OUUtil.getOUList(domainName, c);
				if (!ouList.contains(containerName)) {
					return -2L;
				}
			}

			FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
			// The changed fields are worked out against the AD data held by the request's bean,
			// not the aDData argument.
			JSONArray resultFieldsJsonArray = FcExecuteFormFlow.getModifiedFieldsList(templateCategoryId, fromClientData, fcExecuteFormBean.getADData(), rb, true, fcExecuteFormBean, loginId, true, false);
			IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();

			// -4: nothing was modified
			boolean isSubTabChanged = iMgmtListener.getTemplateSelectedSubTab() != iMgmtListener.getSelectedSubTab();
			if ((resultFieldsJsonArray.length() == 0) && (!isSubTabChanged)) {
				return -4L;
			}

			// The container and layout are recorded for the creation id before the request row is
			// created.
			FcLayoutUpdateHandler.updateObjectCreationIdDetails(objectCreationId, domainName, containerName, layoutId);
			requestId = FcExecuteFormFlow.createWorkFlowRequest(objectCreationId, FcExecuteActionConstants.userModificationTemplateCategoryId, loginId, domainName, wfCreateRequestJson, rb);

			if (isSelfRequest){
				ModuleFeatureCountsHandler.getInstance().incrementFeatureCount(METrackerConstantsUtil.SELF_REQUEST_RAISED, METrackerConstantsUtil.REQUESTS_CREATED, loginId);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestId;
	}

	/**
	 * Replaces memberOfList with the groups this login may see, resolved from the AD DNs within
	 * the given scope. It then adds the primary group, found by RID, if missing and records its DN
	 * in adPrimaryGroupDN.
	 */
	public void setMemberOfValues(ArrayList MemberOfList, ArrayList PrimaryGroupList, int dataLevel) {
		try {

			String scope = getScopeFromDataLevel(dataLevel);
			if (MemberOfList != null) {
				Hashtable authorizedGroupList = new Hashtable();
				memberOfList = new ArrayList();
				String[] columns = new String[] { "DOMAIN_NAME", "OBJECT_GUID", "DISTINGUISHED_NAME", "SID_STRING", "GROUPTYPE", "GROUP_NAME" };
				// More than 40 groups are resolved through loadMemberOfData, and 40 or fewer
				// through a per-DN lookup. Both give a table whose values hold DISTINGUISHED_NAME,
				// which also becomes groupDetailsTable for the components.
				if(MemberOfList.size()>40){
					authorizedGroupList = loadMemberOfData(MemberOfList,scope,FcExecuteActionConstants.userModificationAddGrpActionId,authObject);
				}else {
					authorizedGroupList = GroupHandler.getGroupsPropFromDN(domainName, loginId, MemberOfList, FcExecuteActionConstants.userModificationAddGrpActionId, authObject, scope);
				}

				Iterator iter = authorizedGroupList.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					Properties properties = (Properties) authorizedGroupList.get(key);
					memberOfList.add((String) properties.get("DISTINGUISHED_NAME"));
				}
				groupDetailsTable = authorizedGroupList;
			}
			// When MemberOfList is null, memberOfList is not rebuilt, and the primary group is
			// checked against whatever list the field held before.
			if (PrimaryGroupList != null) {
				String primaryGroupRID = (String) PrimaryGroupList.get(0);
				Properties defaultprops = GroupHandler.getGroupDetailsFromRID(primaryGroupRID, domainName);
				if (!memberOfList.contains((String) defaultprops.get("Distinguished_Name"))) {
					memberOfList.add((String) defaultprops.get("Distinguished_Name"));
				}
				adPrimaryGroupDN = (String) defaultprops.get("Distinguished_Name");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns 'id:name' strings into id lists stored under existingO365Members and
	 * existingO365Roles. For example, 'abc:Sales' gives 'abc'. Roles are read only when
	 * GroupMemberObjectId is present, and a role id is kept only if ADSMWAADO365RoleDetails has a
	 * row for it.
	 */
	public void setO365MemberOfAndRoles(Properties valuesList) {
		try {
			ArrayList valueList = (ArrayList) valuesList.get("GroupMemberObjectId");
			ArrayList<String> existingList = new ArrayList();
			if (valueList != null) {
				for (int i = 0; i < valueList.size(); i++) {
					String groupDetails = (String) valueList.get(i);
					// The split limit of 2 keeps names that contain colons whole. An entry without
					// a colon throws at val[1], and the catch then ends the method.
					String[] val = groupDetails.split(":", 2);
					FcOption objectAdded = new FcOption(val[0], val[1]);
					existingList.add(val[0]);
				}
				if (!existingList.isEmpty()) {
					valuesList.put("existingO365Members", existingList);
				}
				existingList = new ArrayList();

				valueList = (ArrayList) valuesList.get("O365Roles");
				existingList = new ArrayList();
				if (valueList != null) {
					String[] roleIds = new String[valueList.size()];
					for (int i = 0; i < valueList.size(); i++) {
						String groupDetails = (String) valueList.get(i);
						String[] val = groupDetails.split(":", 2);
						roleIds[i] = val[0];
					}
					DataObject roleDO = O365Util.getDOForO365RoleDetails(roleIds);
					// Stops at once if the role table holds none of the ids.
					for (int i = 0; (i < roleIds.length) && (!roleDO.isEmpty()); i++) {
						Criteria c = new Criteria(Column.getColumn("ADSMWAADO365RoleDetails", "OBJECT_ID"), roleIds[i], 0);
						Row row = roleDO.getRow("ADSMWAADO365RoleDetails", c);
						if (row != null) {
							String roleName = (String) row.get("ROLE_NAME");
							existingList.add(roleIds[i]);
							FcOption objectAdded = new FcOption(roleIds[i], roleName);
						}
					}
					if (!existingList.isEmpty()) {
						valuesList.put("existingO365Roles", existingList);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mailbox wins over mail-enabled; the result is compared with the template's sub-tab to detect
	 * a recipient conversion.
	 */
	@Override
	public int getSelectedSubTab() {
		if (isMailBoxEnabledUser) {
			return MAIL_BOX_ENABLED_USER;
		}
		if (isMailEnabledUser) {
			return MAIL_ENABLED_USER;
		}
		return NO_MAIL_USER;
	}

	@Override
	public int getO365SelectedSubTab() {
		if (isO365Enabled) {
			return O365_ENABLED_USER;
		}
		return NO_O365_USER;
	}

	@Override
	public int getLyncSelectedSubTab() {
		if (isLcsEnabled) {
			return LCS_ENABLED_USER;
		}
		if (isLyncEnabled) {
			return LYNC_ENABLED_USER;
		}
		return NO_LCSLYNC_USER;
	}

	/**
	 * Applies one user's changes: license check, collecting the changes, converting them,
	 * duplicate check, group and mail-removal delegation, an optional OU move, the main LDAP
	 * write, then the steps that depend on it, then send-as, prevent-deletion, GSuite, Office 365,
	 * group removals, cross-domain adds, rename, dial-in, folders, custom script, Lync and the
	 * workflow result columns. Every early return leaves its reason in nativeStatusProps, and any
	 * uncaught exception is turned into an internal-error status.
	 */
	public void modifyUser()     
	{ 
		try 
		{
			mgmtLog.log(Level.INFO," FcUser Modification Started ");
			setSourceAction("admp.mgmt.user_mgmt.mgmtcategory.user_modification");
			// The license check can stop the run before any AD call. Its message goes into
			// CREATION_MESSAGE in the shape the current mode expects.
			JSONObject jsonObject = LicenseMgr.getInstance().licenseCheckWithErr("userMgmt", rb);
			boolean isLicenseExceeded = jsonObject.getBoolean("isLicenseExceeded");
			if (isLicenseExceeded){
		    	nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
				ArrayList errorMessageList = new ArrayList();
				Hashtable errorTable = new Hashtable();
				errorMessageList.add(errorTable);
				errorTable.put("ERROR_MESSAGE",jsonObject.getString("licenseErrMessage"));

				// Single-user mode keeps CREATION_MESSAGE as a list of hashes, and bulk mode keeps
				// it as one string with messages appended after spaces. This split runs through
				// the whole class, and the two shapes must not be mixed for one run.
				if(!isBulkMgmt){
					nativeStatusProps.put("CREATION_MESSAGE", errorMessageList);
				}else{
					nativeStatusProps.setProperty("CREATION_MESSAGE",jsonObject.getString("licenseErrMessage"));
				}
				nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
				return;
		    }
		    // Set before the changes are collected; the no-change branch below clears it, which
		    // lets updateAuditEntries skip the audit.
		    isChangesFound = true;
			FcFormDataContainer modifiedFieldsContainer=new FcFormDataContainer();
			// fillModifiedFields fills modifiedFieldsContainer from the client data and the AD
			// data for this GUID and O365 id, taking isOverWriteADValue and isCopyObjectApplied
			// into account.
			FcExecuteFormFlow.fillModifiedFields(FcExecuteActionConstants.userModificationTemplateCategoryId,modifiedFieldsContainer,fromClientData,adData,rb,null,loginId, guid, domainName,executeFormLayout,this, isOverWriteADValue, isCopyObjectApplied, objectID);
			
			// Uses the same server-version cutoff as getLyncAttributeValues: for those servers
			// field 2718 is dropped from the changes.
			if(lyncServerVersion.compareTo(327680L) <= 0)
				modifiedFieldsContainer.remove(Long.valueOf(2718L));
			
			// Custom attribute fields are split into their own container so they can be written in
			// a separate LDAP call after the main write.
			FcFormDataContainer customFieldsContainer=new FcFormDataContainer();
			customFieldsContainer.splitCustomFields(modifiedFieldsContainer);
	
			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(modifiedFieldsContainer);
			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
			
			// When the entry keyed 2516 reports memberOf changed but adData has no memberOf
			// loaded, the current membership is read into adData first, before any values are
			// converted.
			if(isFieldModified("memberOf", modifiedFieldsContainer) && !isFieldModified("memberOf", adData)){
				FcFormDataContainer tempModFieldsContainer = new FcFormDataContainer();
				tempModFieldsContainer.put(Long.valueOf(2516L),modifiedFieldsContainer.get(Long.valueOf(2516L)));
				getADValues(FcExecuteActionConstants.userModificationTemplateCategoryId, tempModFieldsContainer, adData, loginId);
			}
			
			// The same applies to the three Office 365 lists (licenses, group members, roles). Any
			// of them that is changed but not loaded is gathered into one container and read with
			// a single call.
			FcFormDataContainer tempModFieldsContainer = new FcFormDataContainer();
			if(isFieldModified("waadLicenseInfo", modifiedFieldsContainer) && !isFieldModified("waadLicenseInfo", adData)){
				tempModFieldsContainer.put(Long.valueOf(22722L),modifiedFieldsContainer.get(Long.valueOf(22722L)));
			}
			
			if(isFieldModified("GroupMemberObjectId", modifiedFieldsContainer) && !isFieldModified("GroupMemberObjectId", adData)){
				tempModFieldsContainer.put(Long.valueOf(22730L),modifiedFieldsContainer.get(Long.valueOf(22730L)));
			}
			
			if(isFieldModified("O365Roles", modifiedFieldsContainer) && !isFieldModified("O365Roles", adData)){
				tempModFieldsContainer.put(Long.valueOf(22738L),modifiedFieldsContainer.get(Long.valueOf(22738L)));
			}
			
			if(tempModFieldsContainer.size() > 0){
				getADValues(FcExecuteActionConstants.userModificationTemplateCategoryId, tempModFieldsContainer, adData, loginId);
			}
			
			 //Set the Attributes as native hashes
			if(isMgmtBulkModification){
				// In bulk modification the converters get the AD container and isUserData=false
				// through configProps; the single path converts without them.
				configProps.put("adDataContainer", adData);
				configProps.put("isUserData", false);
				FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(modifiedFieldsContainer,configProps);
				FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer,configProps);
			}
			else{
				FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(modifiedFieldsContainer);
				FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);  
			}
			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
			FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
			
			Properties prop1 = new Properties();
			prop1.put("domainName", domainName);
			
			// ldapVsValueProps starts from the client values, is overlaid with fieldValueList, and
			// then gains objectGuid, the mailbox server name and the Exchange admin group
			// (msExchAdminGroup).
			Properties ldapVsValueProps = FcUserModificationMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop1);
			ldapVsValueProps = FcUserModificationMgmtHandler.getInstance().getLdapVsValuesFromAD(fieldValueList, ldapVsValueProps);
			ldapVsValueProps.setProperty( "objectGuid", getGuid() );
			if(mailBoxServer != null)
				ldapVsValueProps.setProperty("mailBoxServerName", mailBoxServer);
			if(legacyExchangeDN != null)
				ldapVsValueProps.setProperty("msExchAdminGroup", legacyExchangeDN);
			ArrayList<Hashtable> propList = this.fcNativeProperties.getPropList();
			FcNativeProperties fcNativeProperties = this.fcNativeProperties;
			
			// The Office 365 object id comes from fieldValueList when given, otherwise from Office
			// 365 by GUID. It is added only when non-empty, which is what later enables the O365
			// conversion.
			if(guid != null && !guid.equals("")){
				String objectId = null;
				if(fieldValueList.get("o365ObjectID") != null){
					objectId = (String) fieldValueList.get("o365ObjectID");
				}
				else{
					objectId = O365CommandExecutor.getObjectId(domainName, guid, loginId);
				}
				if(objectId != null && !objectId.equals("")){
					ldapVsValueProps.put("o365ObjectID", objectId);
				}
			}
			
			// Builds the native property lists in fcNativeProperties from the changed fields.
			addAttributeToNativeProps(modifiedFieldsContainer, fcNativeProperties, ldapVsValueProps);
	
			// stopExecution and duplicatedAttribute are set by the inherited conversion above. A
			// duplicate stops the run before anything is written, with ERROR_CODE "0" so the audit
			// text leaves the code out.
			if(stopExecution){
				if(!isBulkMgmt){
					ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
					messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
					if(messageList == null){
						messageList = new ArrayList<Hashtable>();
					}
				
					Hashtable errorHash = new Hashtable();
					errorHash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.duplication_occurred_modify"), duplicatedAttribute));
					errorHash.put("ERROR_CODE","0");
					messageList.add(errorHash);
					nativeStatusProps.put("CREATION_MESSAGE", messageList);
				}else{
					nativeStatusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.duplication_occurred_modify"), duplicatedAttribute));
				}
			   nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
			   nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			   nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			   return;
			}
			
			// Custom attributes are converted on their own and kept in customList for the second
			// LDAP write and the audit.
			customList = getCustomAttribsProperties(customFieldsContainer, true, ldapVsValueProps, "user");
	
			Properties props = fcNativeProperties.getProps();
			groupList = fcNativeProperties.getGroupList();
			otherDomainGroupList = fcNativeProperties.getOtherDomainGroupList();
			
			if ( props.get("password") != null )
					password = props.getProperty("password");
			if(props.get("passwordType") != null)
					passwordType = props.getProperty("passwordType");
			
			String tsRemoteHomeDir = "";
			if ( props.get("tsRemoteHomeDir") != null )
				tsRemoteHomeDir = props.getProperty("tsRemoteHomeDir");
		
			String remoteHomeDir = "";
			if ( props.get("remoteHomeDir") != null )
				remoteHomeDir = props.getProperty("remoteHomeDir");
				
			String archiveDB = null;
			String exchangePhotoFilePath = null;
			String archiveDomain = null;
			String internalmessage = null;
			String externalmessage = null;
			String autoReplyState = null;
			String starttime = null;
			String endtime = null;
			
			if ( props.get("msExchArchiveDatabaseLink") != null )
				archiveDB = props.getProperty("msExchArchiveDatabaseLink");
			
			if ( props.get("msExchArchiveAddress") != null )
				archiveDomain = props.getProperty("msExchArchiveAddress");
			
			if ( props.get("internalmessage") != null )
				internalmessage = props.getProperty("internalmessage");

			if ( props.get("externalmessage") != null )
				externalmessage = props.getProperty("externalmessage");
			
			if ( props.get("autoReplyState") != null )
				autoReplyState = props.getProperty("autoReplyState");
			
			// Dates of five characters or fewer are ignored, so a blank or placeholder value
			// leaves the auto-reply window unset.
			if ( props.get("sDateValue") != null && props.getProperty("sDateValue").length() > 5)
				starttime = props.getProperty("sDateValue");
			
			if ( props.get("eDateValue") != null && props.getProperty("eDateValue").length() > 5)
				endtime = props.getProperty("eDateValue");
			
			mgmtLog.log(Level.INFO," User Modification : domainName "+domainName);
			mgmtLog.log(Level.INFO," LoginId  "+loginId);
			mgmtLog.log(Level.INFO," Full Name :"+fullName);
			mgmtLog.log(Level.INFO," propsList " + fcNativeProperties.getPropList());
			mgmtLog.log(Level.INFO," modifyList "+ fcNativeProperties.getModifyList() );
			mgmtLog.log(Level.INFO," tsList " + fcNativeProperties.getTsList());
			mgmtLog.log(Level.INFO," winNTAttributeList "+ fcNativeProperties.getWinNTAttributeList());	
			mgmtLog.log(Level.INFO," GroupsList " + groupList);	
			mgmtLog.log(Level.INFO," OtherDomainGroupList "+ otherDomainGroupList);	
			mgmtLog.log(Level.INFO," To Be Removed from Group List "+ toBeRemovedGroupList);	
			mgmtLog.log(Level.INFO," customList " + customList);		
			mgmtLog.log(Level.INFO," msExchArchiveDatabaseLink " + archiveDB);
			mgmtLog.log(Level.INFO," msExchArchiveAddress " + archiveDomain);
			mgmtLog.log(Level.INFO," lyncDetails " + lyncDetails);	
			mgmtLog.log(Level.INFO," UM Policy Details"+(Properties)props.get("msExchUMMailBoxPolicy"));
			mgmtLog.log(Level.INFO," Retention Policy Details"+props.get("msExchMailboxTemplateLink"));			
			mgmtLog.log(Level.INFO," Managed Mailbox Policy Details::"+props.get("msExchMailboxRecipientTemplate"));	
			mgmtLog.log(Level.INFO," Address Policy Details"+props.get("msExchAddressBookPolicyLink"));
			
			// Added groups from every domain, joined only for the audit summary; authorization
			// below is still checked per domain.
			ArrayList<String> fullGroupList = new ArrayList<String>();
			fullGroupList.addAll(groupList);
			Enumeration e = otherDomainGroupList.elements();
			while(e.hasMoreElements()){
				ArrayList<Properties> groups = (ArrayList) e.nextElement();
				for(Properties otherDomainGroupProps : groups){
					fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
				}
			}
			
			auditLogProps.put("domainName", domainName);
			auditLogProps.put("userName", fullName);
			auditLogProps.put("propList", fcNativeProperties.getPropList());
			auditLogProps.put("modifyList", fcNativeProperties.getModifyList());
			auditLogProps.put("winNTAttributeList", fcNativeProperties.getWinNTAttributeList());
			auditLogProps.put("groupList", fullGroupList);
			auditLogProps.put("toBeRemovedGroupList", toBeRemovedGroupList);
			auditLogProps.put("customList", customList);
			if(props.get("customScriptDetails") != null)
				auditLogProps.put("CustomScriptDetails", (Properties) props.get("customScriptDetails"));
			
			if(props.get("preventDeletion") != null)
				auditLogProps.put("preventDeletion", (String) props.get("preventDeletion"));
			
			if(props.get("msExchUMMailBoxPolicy") != null)
				auditLogProps.put("UM Policy Details", (Properties)props.get("msExchUMMailBoxPolicy"));
			if(props.get("msExchMailboxTemplateLink") != null)
				auditLogProps.put("Retention Policy Details", props.get("msExchMailboxTemplateLink"));
			if(props.get("msExchMailboxRecipientTemplate") != null)
				auditLogProps.put("Managed Folder Policy Details", props.get("msExchMailboxRecipientTemplate"));
				
			// With OU-based delegation on, adds and removals are checked against the delegated OUs
			// and the include/exclude group maps; otherwise a single check covers both lists.
			Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
			
			// Only single-user runs check group authorization here; bulk runs skip these checks.
			if(!isBulkMgmt){
				Boolean isAuthorized = true;
				if(isOUDelegation)
				{
					HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.userModificationAddGrpActionId, authObject);
					Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, FcExecuteActionConstants.userModificationAddGrpActionId, true, authObject);
					isAuthorized = HelpdeskUtil.isAuthorizedToAddGroupForSUC(domainName, loginId, groupList, ouAndExcludeMapForAction, includeExcludeGroupOUMap);
					
					ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.userModificationRemGrpActionId, authObject);
					// Removing groups also needs the remove-group action and the user's own DN
					// inside the delegated OUs for that action; failing either denies the whole
					// modification.
					if(isAuthorized && (!toBeRemovedGroupList.isEmpty() && (!ClientUtil.checkAuthorization(authObject, domainName, FcExecuteActionConstants.userModificationRemGrpActionId.longValue()) || !HelpdeskUtil.isAuthorizedObject(distinguishedName, ouAndExcludeMapForAction)))){
						isAuthorized = false;
					}
				}
				else
					isAuthorized = HelpdeskUtil.isAuthorizedToAddRemGroupsUM(domainName, loginId, groupList, toBeRemovedGroupList);
				
				if(!isAuthorized){
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.common.statmsg.deny_modify_single_user_grouplist"));
					return;
				}
			}
			
			// Groups in other domains are authorized per domain, with an empty removal list. The
			// first domain that fails ends the run with the same denial message.
			Enumeration e1 = otherDomainGroupList.keys();
			while(e1.hasMoreElements()){
				String groupDomain = (String) e1.nextElement();
				ArrayList<Properties> groups = otherDomainGroupList.get(groupDomain);
				ArrayList<String> tempList = new ArrayList<String>();
				for(Properties otherDomainGroupProps : groups){
					tempList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
				}
				if(!isBulkMgmt){
					Boolean isAuthorized = true;
					if(isOUDelegation)
					{
						HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain, FcExecuteActionConstants.userModificationAddGrpActionId, authObject);
						Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, groupDomain, FcExecuteActionConstants.userModificationAddGrpActionId, true, authObject);
						isAuthorized = HelpdeskUtil.isAuthorizedToAddGroupForSUC(groupDomain, loginId, tempList, ouAndExcludeMapForAction, includeExcludeGroupOUMap);
					}
					else
						isAuthorized = HelpdeskUtil.isAuthorizedToAddRemGroupsUM(groupDomain, loginId, tempList, new ArrayList<String>());
					
					if(!isAuthorized){
						nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
						nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.common.statmsg.deny_modify_single_user_grouplist"));
						return;
					}
				}
			}
			
			// Example: a user with no mail (0) whose template selects the mailbox tab (1) sets
			// noMailtoMailbox. Pairs that change between 1 and 2 set no flag.
			int adSelectedSubTab = getSelectedSubTab();
			int templateSelectedSubTab = getTemplateSelectedSubTab();
			if(adSelectedSubTab == 0 && templateSelectedSubTab == 1){
				//No Mailbox
				noMailtoMailbox = true;
			}
			else if(adSelectedSubTab == 1 && templateSelectedSubTab == 0){
				//Mailbox
				mailboxToNoMail = true;
			}
			else if(adSelectedSubTab == 0 && templateSelectedSubTab == 2){
				//No Mail
				noMailToMail = true;
			}
			else if(adSelectedSubTab == 2 && templateSelectedSubTab == 0){
				//Mail
				mailToNoMail = true;
			}
			boolean subTabConversion = noMailtoMailbox || mailboxToNoMail || noMailToMail || mailToNoMail;
			
			// Removing mail or a mailbox needs the remove-mail action unless the login is the
			// admin login; with OU delegation the user's DN must also lie in the delegated OUs for
			// it.
			if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && (mailboxToNoMail || mailToNoMail)){
				//Check Mailbox Mgmt Remove Mailbox Action
				Boolean isAuthorizedForRemoveMail = true;
				if(isOUDelegation)
				{
					HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, DelegationUtil.REMOVE_MAIL_USER_ACTION_ID, authObject);
					isAuthorizedForRemoveMail = HelpdeskUtil.isAuthorizedObject(distinguishedName, ouAndExcludeMapForAction);
				}
				else{
					isAuthorizedForRemoveMail = ClientUtil.checkAuthorization(authObject, domainName, DelegationUtil.REMOVE_MAIL_USER_ACTION_ID.longValue());
				}
				if(!isAuthorizedForRemoveMail){
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), rb.getString("usermanagement.messages.unable_modify_user_access_denied_for_remove_mail")));
					return;
				}
			}
			
			//Check if User need to be moved to another OU
			String OUName = props.getProperty("OUName");
			// OUName is read from the native props just above, and the user's current container is
			// taken from the DN for the comparisons below.
			String oldOUName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
			// In bulk mode the common container is used only when it equals the user's current
			// container.
			if(isBulkMgmt && commonContainerName != null && !commonContainerName.equals("") && OUName == null){
				//If OUName is not null then that value will be given more priority than common container name
				if(oldOUName.equals(commonContainerName)){
					OUName = commonContainerName;
				}
			}
			if(OUName != null){
				Boolean ouAuthorised = Boolean.FALSE;
				// Workflow execution checks the OU against the authorization object's OU list, or
				// against the login's OUs when there is none; other modes check it for the
				// select-container action.
				if(isWorkflowExcution())
				{
					if(authObject != null)
					{
						ArrayList delegatedOUList = ClientAuthorizationUtil.getAuthorizedOUList(authObject, domainName);
						ouAuthorised = HelpdeskUtil.isAuthorizedOU(delegatedOUList, OUName);
					}
					else
					{
						ouAuthorised = HelpdeskUtil.isAuthorizedOU(domainName, loginId, OUName);
					}
				}
				else
					ouAuthorised = HelpdeskUtil.isAuthorizedOU(domainName, loginId, OUName, FcExecuteActionConstants.userModificationSelectContainerActionId, authObject);
				
				if(!ouAuthorised)
				{
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), OUName));
					return;
				}
				// The new DN is built from the escaped cn and the target OU; for example, cn
				// 'jdoe' and OU 'OU=Sales,DC=x' give 'CN=jdoe,OU=Sales,DC=x'. No move happens when
				// it equals the current DN.
				String newdistinguishedName = "CN="+CommonUtil.escapeString(fullName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS)+","+OUName;
				if (!distinguishedName.equals(newdistinguishedName)) {
					// distinguishedName is switched to the new DN before the move. A general
					// exception restores it from oldDistinguishedName, while a LocalizedException
					// ends the run with an error message.
					oldDistinguishedName = distinguishedName;
					distinguishedName = newdistinguishedName;
					try{
						ADHandlerForMgmt.moveObject(domainName,ADHandler.getDomainDetails(domainName, loginId, OUName),oldDistinguishedName,OUName);
						distinguishedName = newdistinguishedName;
		
						nativeStatusProps.setProperty("CREATION_STATUS","SUCCESS");
						nativeStatusProps.setProperty("STATUS_MESSAGE",rb.getString("admp.reports.common.status_msg.successfully_updated"));
						nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");	
					}catch(LocalizedException le){
						le.printStackTrace();
		
						Hashtable hash = new Hashtable();
						hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("usermanagement.messages.unable_modify_user"),le.getMessage(rb)));
						hash.put("NATIVE_ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_moving_user"),le.getMessage(rb)));
						if(!isBulkMgmt){
							if(nativeStatusProps.get("CREATION_MESSAGE")==null)
								nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
							((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
						}else{
							if(nativeStatusProps.get("CREATION_MESSAGE")==null){
								nativeStatusProps.put("CREATION_MESSAGE",(String)hash.get("NATIVE_ERROR_MESSAGE"));
							}else{
								nativeStatusProps.put("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+(String)hash.get("NATIVE_ERROR_MESSAGE"));
							}
						}					
						nativeStatusProps.setProperty("STATUS_MESSAGE","");
						nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
						nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif"); 
						nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
						return;
					}catch(Exception e2){
						e2.printStackTrace();
						distinguishedName = oldDistinguishedName;
						oldDistinguishedName = null;
						handleExceptionAndSetErrorStatusMessage(e2);
						return;
					}
				}
			}
			
			// searchDN keeps the unescaped DN for the OU suffix test below; updateDN is the
			// escaped form used inside the filter.
			String searchDN = distinguishedName;
			String updateDN = CommonUtil.escapeSpecialCharacters(distinguishedName);
		   	searchString="(&(objectClass=user)(objectCategory=user)(distinguishedName="+updateDN+"))";
		   	Properties delayTaskProps = new Properties();
		   	delayTaskProps.setProperty("samName", samAccountName);
			// Delayed tasks are queued with the current sAMAccountName.
			processDelayTasks(fcNativeProperties, delayTaskProps);
		   	
			String policyIncluded = (String) ldapVsValueProps.get("msExchPoliciesExcluded");
			String CREATION_STATUS = null;
			boolean dialinModified = false;
			// Field 2616 is removed before the no-change test so it does not count as a change on
			// its own.
			modifiedFieldsContainer.remove(Long.valueOf(2616L));
			// The home server name is taken out of props so it is not written as an attribute; it
			// replaces the value read from AD.
			if (props.get("msExchHomeServerName") != null)
				mailBoxServer = (String) props.remove("msExchHomeServerName");
			
		// When nothing is left to write and no conversion is pending, the status is SUCCESS with a
		// no-changes message and isChangesFound is cleared, which makes updateAuditEntries skip
		// writing an audit.
		if( modifiedFieldsContainer.size() <= 0 && customFieldsContainer.size() <= 0 && props.size()<=0 && !subTabConversion)	{
			mgmtLog.log(Level.INFO,"No value is changed for the User : "+distinguishedName);
			nativeStatusProps.setProperty("CREATION_STATUS", "SUCCESS");
			nativeStatusProps.setProperty("STATUS_MESSAGE",rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
			if(isBulkMgmt){
				nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
			}
			nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");	
			isChangesFound = false;
		}
		else{
			if(hdtConfiguredProperties == null)
				hdtConfiguredProperties = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			
			String defaultNamingContext = hdtConfiguredProperties.getProperty("DEFAULT_NAMING_CONTEXT");		
			
			Boolean updatePolicy = false;
			
			// An Exchange photo needs a mailbox server. Without one an error text is kept, and the
			// photo is later written to thumbnailPhoto instead (see the block after the Lync
			// section).
			if ( props.get("exchangePhoto") != null ){
				Hashtable hash = (Hashtable) props.get("exchangePhoto");
				exchangePhotoFilePath = (String) hash.get("ATTRIB_VALUE");
				if (mailBoxServer == null) {
					photoFileError = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.exchange_photo_cannot_be_set");
				}
			}
				
				boolean usePowerShell = false;
				Integer exchType = 0;
				String recipientType = "";
				Properties exchangeServerDetails = new Properties();
				
				// For an existing recipient the type and server come from the current state. A new
				// mailbox uses the chosen server, and a new mail user uses the admin group given
				// in props.
				if(!noMailtoMailbox && !noMailToMail){
					recipientType = isMailBoxEnabledUser ? "mailBox" : isMailEnabledUser ? "mail" : "";		
					if ( (mailBoxServer != null && ExchangeUtil.checkExchange2007(mailBoxServer)) || (legacyExchangeDN != null && ExchangeUtil.checkExchangeGroup2007(legacyExchangeDN,domainName)) )
					{
						usePowerShell = true;
					}
					
					exchangeServerDetails=ExchangeUtil.getExchangeServerProperty(domainName,mailBoxServer); 
					
					// Mail users have no home server, so the server details come from the
					// administrative group held in legacyExchangeDN.
					if(recipientType != null && recipientType.equals("mail")){
					ExchangeUtil.getExchangeVersion(msExchVersion);
					exchangeServerDetails=ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName,legacyExchangeDN,loginId);	
					}
								
					// The Exchange type is a year-like number compared later with 2010 for archive
					// and photo support.
					if(msExchVersion!=0)
					{		
						String exchVersion=ExchangeUtil.getExchangeVersion(msExchVersion);
						exchType = ExchangeUtil.getExchType(exchVersion);
					}
				}
				else if(noMailtoMailbox){
					if(mailBoxServer != null){
						exchType = ExchangeUtil.getExchangeServerType(mailBoxServer);		
						usePowerShell = ExchangeUtil.checkExchange2007(mailBoxServer);
						recipientType = "mailBox";
						exchangeServerDetails=ExchangeUtil.getExchangeServerProperty(domainName,mailBoxServer);
					}
				}else{
					if(props.get("adminGroup")!=null && !props.getProperty("adminGroup").equals("")){
						String adminGroup=props.getProperty("adminGroup");
						exchType = ExchangeUtil.getAdminGroupType(adminGroup,domainName);
						usePowerShell = ExchangeUtil.checkExchangeGroup2007(adminGroup);
						recipientType = "mail";
						exchangeServerDetails=ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName,adminGroup,loginId);
					}
				}
				// updatePolicy is set only for that one msExchPoliciesIncluded value, and only on
				// the PowerShell path.
				if( props.get("msExchPoliciesIncluded") != null && props.get("msExchPoliciesIncluded").equals("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}") && usePowerShell)
						updatePolicy = true;
				
				String hideAddressBook = (String) props.get("msExchHideFromAddressLists");
				 
				ArrayList exchCustomList = new ArrayList();
				// Exchange custom attributes are moved out of customList into exchCustomList. i
				// and count are stepped back after each removal so the item that moves into place
				// is not skipped.
				if (usePowerShell) {
					int count = customList.size();
					for (int i=0; i<count; i++) {
						Hashtable propAttributeHash = customList.get(i);
						String attribLdapName = (String)propAttributeHash.get("ATTRIB_LDAP_NAME");
						for (String attrib : UserMgmtUtil.exchCustAttribList) {
							if (attrib.equalsIgnoreCase(attribLdapName)) {
								exchCustomList.add(propAttributeHash);
								customList.remove(i);
								i--;
								count--;
							}
						}
					}
				}
				
				if ( props.getProperty("dialIn") != null )
					dialinModified = true;
				
				String exchUserErrMsg = "";
				// No OU restriction: the changes are applied using the default naming context as
				// search base.
				if(authorizedOUList == null || authorizedOUList.size() == 0) {
					if ( usePowerShell == true ) {
						// The recipient conversion runs before the LDAP write. Its error text is
						// reported after the write and does not stop it.
						exchUserErrMsg = updateExchProperties(exchangeServerDetails, props);
					}
					if(setCantChangePwdValue){
						if(extendedRightProps == null){
							// The extended-rights data is fetched once per instance and reused for
							// every user handled afterwards.
							extendedRightProps = ADHandler.getExtendedRights(domainName,loginId,"{BF967ABA-0DE6-11D0-A285-00AA003049E2}");
						}
						UserMgmtUtil.setUserCannotChangePass(newCantChangePwdValue, setCantChangePwdValue, domainName, loginId, distinguishedName, samAccountName, extendedRightProps);
					}
						
						// Main write: attributes, modify list, terminal-services and WinNT
						// attributes, and group adds. Its NativeError replaces nativeStatusProps
						// entirely, so earlier messages in it are discarded.
						statusObject = ADHandler.searchAndModifyUser(domainName, loginId, defaultNamingContext,searchString,  StrUtil.getContainerDNFromDN(distinguishedName), password, fcNativeProperties.getPropList(), fcNativeProperties.getModifyList(), fcNativeProperties.getTsList(), fcNativeProperties.getWinNTAttributeList(), groupList,false);					
						if(isBulkMgmt){
							nativeStatusProps = getBulkUserErrorMessage(statusObject);
						}else{
							nativeStatusProps = getSingleUserErrorMessage(statusObject);
						}
						
						// Every later step that depends on the main write is gated on this status
						// not being SEVERE.
						CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
						// Custom attributes go in a second call, so a failure there only adds a
						// message and does not undo the main write.
						if ((!CREATION_STATUS.equalsIgnoreCase("SEVERE")) 
								&& !customList.isEmpty()) {
							NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId, defaultNamingContext, searchString,  StrUtil.getContainerDNFromDN(distinguishedName), null, customList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),false);
							if(!isBulkMgmt){
								setSingleUserErrorMessage(customError, "admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes", searchString);
							}else{
								AddUserErrorHandler.setBulkUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
							}
						}
						
						if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) ) {
							if ( updatePolicy )
								ADHandler.updateEmailPolicy( domainName, loginId, distinguishedName, exchangeServerDetails);
							
							// The archive runs when both values are present and not both empty; a
							// non-empty archive domain makes it a remote archive. Exchange older
							// than 2010 gets a warning naming the mailbox database instead.
							if ( (archiveDB != null) && (archiveDomain != null) && !(archiveDB.equals("") && archiveDomain.equals("")) ) {
								if ( exchType>=2010 ) {
									boolean isRemote = false;
									if ( !archiveDomain.equals("") )
										isRemote = true;
									String msg = "";
									msg = ADHandler.enableArchiveMailbox(domainName, loginId.longValue(), distinguishedName, archiveDB, archiveDomain, exchangeServerDetails,isRemote);
									if(msg.length() > 0) {
										Hashtable hash = new Hashtable();
										hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString(msg)));
										if(!isBulkMgmt){
											if(nativeStatusProps.get("CREATION_MESSAGE")==null)
												nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
											((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
										}else{
											nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString(msg)));
										}
										
										nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
										nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
										nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
									}
								}
								else {
									Hashtable hash = new Hashtable();
									hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"), FcLayoutUtil.getDisplayNameFromDN((String)ldapVsValueProps.get("homeMDB"))));
									if(!isBulkMgmt){
										if(nativeStatusProps.get("CREATION_MESSAGE")==null)
											nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
										((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
									}else{
										nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"), FcLayoutUtil.getDisplayNameFromDN((String)ldapVsValueProps.get("homeMDB"))));
									}
									nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
									nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
									nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
								}
							}
							
							if ( exchangePhotoFilePath != null ) {
								boolean setThumbnailPhoto = false;
								// An Exchange photo needs a type above 2010. On a failed or
								// unsupported attempt setThumbnailPhoto is set, so the same file
								// is written to the thumbnailPhoto attribute.
								if ( exchType>2010 ) {
									boolean isRemote = false;
									String msg = "";
									msg = ADHandler.setExchangePhoto(domainName, loginId, distinguishedName, exchangePhotoFilePath, exchangeServerDetails);
									if(msg.trim().length() > 0) {
										Hashtable hash = new Hashtable();
										hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exchange_photo"), rb.getString(msg)));
										if(!isBulkMgmt){
											if(nativeStatusProps.get("CREATION_MESSAGE")==null)
												nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
											((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
										}else{
											nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exchange_photo"), rb.getString(msg)));
										}
										nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
										nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
										nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
										setThumbnailPhoto = true;
									}
								}
								else {
									Hashtable hash = new Hashtable();
									hash.put("ERROR_MESSAGE",  rb.getString("admp.mgmt.user_mgmt.create_mailbox.error.user_photo_version"));
									if(!isBulkMgmt){
										if(nativeStatusProps.get("CREATION_MESSAGE")==null)
											nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
										((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
									}else{
										nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString("admp.mgmt.user_mgmt.create_mailbox.error.user_photo_version"));
									}
									nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
									nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
									nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
									setThumbnailPhoto = true;
								}
								//Exchange photo could not be set, so fall back to the thumbnailPhoto attribute
								if(setThumbnailPhoto){
									Hashtable hash = (Hashtable) props.get("exchangePhoto");
									String uniqueOperationId = (String) hash.get("UNIQUE_OPERATION_ID");
									File photoFile = UserPhotoMgmtUtil.getMatchingFileForExecution(exchangePhotoFilePath,"thumbnailPhoto",uniqueOperationId);
									if(photoFile != null && photoFile.exists()){
										ArrayList<Hashtable> list = new ArrayList<Hashtable>();
										UserPhotoMgmtUtil.updateHashWithThumbnailPhotoAttribute(photoFile, hash);
										list.add(hash);
										NativeError thumbnailPhotoError = ADHandler.searchAndModifyUser(domainName, loginId, defaultNamingContext, searchString,  StrUtil.getContainerDNFromDN(distinguishedName), null, list, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),false);
										// In single mode CREATION_MESSAGE already holds a list
										// here, because a warning was added just before
										// setThumbnailPhoto became true.
										if(thumbnailPhotoError.getErrorList(searchString).size() ==0){
											if(!isBulkMgmt){
												Hashtable hash1 = new Hashtable();
												hash1.put("ERROR_MESSAGE", rb.getString("admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_attrib_updated_successfully"));
												((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash1);
											}else{
												nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString("admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_attrib_updated_successfully"));
											}
										}
									}
								}
							}
						}
							
						// Builds Set-MailboxAutoReplyConfiguration for the user's GUID. A state
						// other than Scheduled or Enabled is sent as Disabled, and the times are
						// passed only when both are set.
						if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) ) {
							if (autoReplyState != null ) {
								String msg = "";
								PowerShellCommand powerShellCommand = new PowerShellCommand("Set-MailboxAutoReplyConfiguration");
								powerShellCommand.setIdentity(guid);
								Boolean externalMsgState = Boolean.valueOf(props.getProperty("externalMsgState"));
								if(autoReplyState.equals("Scheduled")){
									powerShellCommand.addParameter("AutoReplyState","Scheduled");
								}else if(autoReplyState.equals("Enabled")){
									powerShellCommand.addParameter("AutoReplyState", "Enabled");									
								}else{
									powerShellCommand.addParameter("AutoReplyState", "Disabled");
								}
								if(starttime != null && endtime != null){
									powerShellCommand.addParameter("StartTime", starttime);
									powerShellCommand.addParameter("EndTime", endtime);
								}
								// %username% in any case becomes %name% before macro formatting.
								// The external message and audience are sent only together with an
								// internal message; external state false gives audience None.
								if(internalmessage != null){
									internalmessage = internalmessage.replaceAll("(?i)%username%","%name%");
									String val = FormatClientUtil.getFormatValueForCustomScript(internalmessage, new Hashtable(),domainName,"");
									powerShellCommand.addParameter("InternalMessage",val);
									if(externalMsgState){

										externalmessage = externalmessage.replaceAll("(?i)%username%","%name%");
										String val1 = FormatClientUtil.getFormatValueForCustomScript(externalmessage, new Hashtable(),domainName,"");
										powerShellCommand.addParameter("ExternalAudience", "All");
										powerShellCommand.addParameter("ExternalMessage",val1);
									}else{
										powerShellCommand.addParameter("ExternalAudience", "None");
									}
								}
								msg= rb.getString(ADHandler.executePowershellCMD( domainName, loginId, distinguishedName, powerShellCommand, exchangeServerDetails));
								if(msg.length() > 0){
									Hashtable hash = new Hashtable();
									hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.auto_reply"), rb.getString(msg)));
									if(!isBulkMgmt){
										if(nativeStatusProps.get("CREATION_MESSAGE")==null)
											nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
										((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
									}else{
										nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.auto_reply"), rb.getString(msg)));
									}
									nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
									nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
									nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
								}
							}
						}	
						
						// Hide-from-address-lists is applied on the PowerShell path when the flag
						// was changed, or when an alias is set with policies excluded and no
						// included policy; a zero msExchVersion skips it.
						if ((((hideAddressBook != null) || (props.get("msExchPoliciesIncluded")==null && props.get("mailAlias")!=null && policyIncluded!=null && policyIncluded.equalsIgnoreCase("true")))
								&& usePowerShell == true) && (msExchVersion!=0)) 
						{
							ADHandler.setExchangeAttribute(domainName,loginId.longValue(),distinguishedName,recipientType,hideAddressBook,exchangeServerDetails,(String)props.get("mailAlias"),"msExchHideFromAddressLists");
						}
						
						// Retention, managed-folder and UM policies apply only to mailbox users on
						// the PowerShell path.
						if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) && isMailBoxEnabledUser && usePowerShell){
							setExchangeMailboxAttributes(props,exchangeServerDetails);
						}
							
						// Exchange custom attributes are written after the other Exchange steps,
						// with the user's container as the search base.
						if (!exchCustomList.isEmpty()) {
							NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName), searchString, null, null, exchCustomList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),false);
							if(!isBulkMgmt){
								setSingleUserErrorMessage(customError, "admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes", searchString);
							}else{
								AddUserErrorHandler.setBulkUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
							}
						}
						
				 }
				 else {
					// With an OU restriction the same steps run only for the first authorized OU
					// whose DN ends the user's DN; the loop then breaks. If none matches, nothing
					// is written and CREATION_STATUS stays null, which skips every later step
					// gated on it.
					int count = authorizedOUList.size();
					String dn = null;
					String s = null;
					for ( int i = 0; i < count; i++ ) {
						dn = ((String)authorizedOUList.get(i)).toLowerCase();
						s = searchDN.toLowerCase();
						if (s.endsWith(dn)) {
							if(usePowerShell == true){
								exchUserErrMsg = updateExchProperties(exchangeServerDetails, props);
							}
							if(setCantChangePwdValue){
								if(extendedRightProps == null){
									extendedRightProps = ADHandler.getExtendedRights(domainName,loginId,"{BF967ABA-0DE6-11D0-A285-00AA003049E2}");
								}
								UserMgmtUtil.setUserCannotChangePass(newCantChangePwdValue, setCantChangePwdValue, domainName, loginId, distinguishedName, samAccountName, extendedRightProps);
							}
							
							statusObject = ADHandler.searchAndModifyUser(domainName, loginId, (String)authorizedOUList.get(i),searchString, StrUtil.getContainerDNFromDN(distinguishedName),password,fcNativeProperties.getPropList(), fcNativeProperties.getModifyList(), fcNativeProperties.getTsList(), fcNativeProperties.getWinNTAttributeList(), groupList,false);
							if(isBulkMgmt){
								nativeStatusProps = getBulkUserErrorMessage(statusObject);
							}else{
								nativeStatusProps = getSingleUserErrorMessage(statusObject);
							}
							CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
							if ((!CREATION_STATUS.equalsIgnoreCase("SEVERE")) 
									&& !customList.isEmpty()) {
								NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId, (String)authorizedOUList.get(i), searchString, StrUtil.getContainerDNFromDN(distinguishedName), null, customList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),false);
								if(!isBulkMgmt){
									setSingleUserErrorMessage(customError, "admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes", searchString);
								}else{
									AddUserErrorHandler.setBulkUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
								}
							}
							
							if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) ) {
								if ( updatePolicy )
									ADHandler.updateEmailPolicy( domainName, loginId, distinguishedName, exchangeServerDetails);
								
								if ( (archiveDB != null) && (archiveDomain != null) ) {
									if ( exchType>=2010 ) {
										if (  !(archiveDB.equals("") && archiveDomain.equals("")) ) {
											boolean isRemote = false;
											if ( !archiveDomain.equals("") )
												isRemote = true;
											String msg = "";
											msg = ADHandler.enableArchiveMailbox(domainName, loginId.longValue(), distinguishedName, archiveDB, archiveDomain, exchangeServerDetails,isRemote);
											if(msg.length() > 0) {
												Hashtable hash = new Hashtable();
												hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString(msg)));
												if(!isBulkMgmt){
													if(nativeStatusProps.get("CREATION_MESSAGE")==null)
														nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
													((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
												}else{
													nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString(msg)));
												}
												nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
												nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
												nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
											}
										}
									}
									else {
										Hashtable hash = new Hashtable();
										hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"), FcLayoutUtil.getDisplayNameFromDN((String)ldapVsValueProps.get("homeMDB"))));
										if(!isBulkMgmt){
											if(nativeStatusProps.get("CREATION_MESSAGE")==null)
												nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
											((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
										}else{
											nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"), FcLayoutUtil.getDisplayNameFromDN((String)ldapVsValueProps.get("homeMDB"))));
										}
										nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
										nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
										nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
									}
								}
							}
							
							if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE"))) 
							{
								if (autoReplyState != null ) {
									String msg = "";
									PowerShellCommand powerShellCommand = new PowerShellCommand("Set-MailboxAutoReplyConfiguration");
									powerShellCommand.setIdentity(guid);
									Boolean externalMsgState = Boolean.valueOf(props.getProperty("externalMsgState"));
									if(autoReplyState.equals("Scheduled")){
										powerShellCommand.addParameter("AutoReplyState","Scheduled");
									}else if(autoReplyState.equals("Enabled")){
										powerShellCommand.addParameter("AutoReplyState", "Enabled");									
									}else{
										powerShellCommand.addParameter("AutoReplyState", "Disabled");
									}
									if(starttime != null && endtime != null){
										powerShellCommand.addParameter("StartTime", starttime);
										powerShellCommand.addParameter("EndTime", endtime);
									}
									if(internalmessage != null){
										internalmessage = internalmessage.replaceAll("(?i)%username%","%name%");
										String val = FormatClientUtil.getFormatValueForCustomScript(internalmessage, new Hashtable(),domainName,"");
										powerShellCommand.addParameter("InternalMessage",val);
										if(externalMsgState){

											externalmessage = externalmessage.replaceAll("(?i)%username%","%name%");
											String val1 = FormatClientUtil.getFormatValueForCustomScript(externalmessage, new Hashtable(),domainName,"");
											powerShellCommand.addParameter("ExternalAudience", "All");
											powerShellCommand.addParameter("ExternalMessage",val1);
										}else{
											powerShellCommand.addParameter("ExternalAudience", "None");
										}
									}

									msg= rb.getString(ADHandler.executePowershellCMD( domainName, loginId, distinguishedName, powerShellCommand, exchangeServerDetails));
									if(msg.length() > 0){
										Hashtable hash = new Hashtable();
										hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.auto_reply"), rb.getString(msg)));
										if(!isBulkMgmt){
											if(nativeStatusProps.get("CREATION_MESSAGE")==null)
												nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
											((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
										}else{
											nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.auto_reply"), rb.getString(msg)));
										}
										nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
										nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
										nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
									}
								}
							}	
							
							if ((((hideAddressBook != null) || (props.get("msExchPoliciesIncluded")==null && props.get("mailAlias")!=null && policyIncluded!=null && policyIncluded.equalsIgnoreCase("true")))
									&& usePowerShell == true) && (msExchVersion!=0)) 
							{
								ADHandler.setExchangeAttribute(domainName,loginId.longValue(),distinguishedName,recipientType,hideAddressBook,exchangeServerDetails,(String)props.get("mailAlias"),"msExchHideFromAddressLists");
							}
							
							if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) && isMailBoxEnabledUser && usePowerShell){
								setExchangeMailboxAttributes(props,exchangeServerDetails);
							}
								
							if (!exchCustomList.isEmpty()) {
								NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName), searchString, null, null, exchCustomList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),false);
								if(!isBulkMgmt){
									setSingleUserErrorMessage(customError, "admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes", searchString);
									break;
								}else{
									AddUserErrorHandler.setBulkUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
								}
							}
							
							break;
						}
					}
				}
				
				// Conversion errors are reported as a warning. The status text is cleared when
				// nothing else was being changed, and otherwise says the update had errors.
				if(exchUserErrMsg.length() > 0) {
					Hashtable hash = new Hashtable();
					hash.put("ERROR_MESSAGE",  exchUserErrMsg);
					if(!isBulkMgmt){
						if(nativeStatusProps.get("CREATION_MESSAGE")==null)
							nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
						((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
					}else{
						nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+exchUserErrMsg);
					}
					
					if(modifiedFieldsContainer.size() <= 0 && customFieldsContainer.size() <= 0 && props.size()<=0){
						nativeStatusProps.setProperty("STATUS_MESSAGE",""); 
					}
					else{
						nativeStatusProps.setProperty("STATUS_MESSAGE",rb.getString("admp.mgmt.common.statmsg.updated_with_errors"));
					}
					
					nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
					nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
					nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				}
				// If the account-properties warning is present, a requested disable does not go on
				// to run the disable policy.
				boolean disableActionError = false;
				if(!isBulkMgmt){
					ArrayList creationMsg=(ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
					if(creationMsg!=null){
						for(int i=0;i<creationMsg.size();i++){
							String errorMsg=(String)((Hashtable)creationMsg.get(i)).get("ERROR_MESSAGE");
							if(errorMsg.equals("admp.user_mgmt.native.warning.setting_account_properties")){
								disableActionError = true;
								break;
							}
						}
					}
				}else{
					String creationMsg=(String)nativeStatusProps.get("CREATION_MESSAGE");
					if(creationMsg.contains("admp.user_mgmt.native.warning.setting_account_properties")){
						disableActionError = true;
					}
				}
				// Runs the domain's disable policy after a disable request. Its results feed the
				// audit and may move the user, reset the password, or add delayed tasks.
				if(disableAction && !disableActionError){
					Hashtable result = new Hashtable();
					result.put("OBJECT_GUID", guid);
					mgmtLog.log(Level.INFO,"Executing disable policy for the User : "+distinguishedName);
					String sid = null;
						// After a move the SID is looked up by the old DN; when that fails,
						// objectSid is read from AD by the current DN.
						if (oldDistinguishedName != null) {
							sid = UserMgmtUtil.getSIDFromDN(domainName, oldDistinguishedName);
						} else {
							sid = UserMgmtUtil.getSIDFromDN(domainName, distinguishedName);
						}
						if(sid==null) {
							try{
							ArrayList attributeList = new ArrayList();
							ArrayList list = new ArrayList();
							attributeList.add("objectSid");
							String searchString = "(&(objectClass=user)(objectCategory=person)(distinguishedName="+CommonUtil.escapeSpecialCharacters(distinguishedName)+"))";
							Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);
							list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
							if (list.size() > 0) {
								Properties p = (Properties)list.get(0);
								sid = StrUtil.getString(p, "objectSid");
							}
							}catch(Exception e2){e2.printStackTrace();}
							}
	
					mgmtLog.log(Level.INFO,"Executing disable policy for the User Sid  : "+sid);
					HashMap policyStatusMap = new HashMap();	
					// result holds only OBJECT_GUID at this point, so the container and
					// sAMAccountName entries (keys 1012 and 1006) are always filled here, from the
					// DN and from props or the field.
					String ou = (String) result.get(1012);
					if(ou == null || ou.equalsIgnoreCase("null")  || ou.equalsIgnoreCase("-") || ou.equals("") )
					{
						ou = StrUtil.getContainerDNFromDN(distinguishedName);
						result.put(1012,ou);
					}
							
					String samName = (String) result.get(1006);	
					if( samName == null || samName.equalsIgnoreCase("null")  || samName.equalsIgnoreCase("-") || samName.equals("")  ) 
					{
						samName = props.getProperty("samAccountName")!= null? props.getProperty("samAccountName"):(samAccountName != null)? samAccountName:"";
						result.put(1006,samName);
					}
									
					Integer dnId = UserMgmtUtil.getAttributeId("distinguishedName");
					if( dnId != null)
					{
						result.put(dnId, distinguishedName);
					}
									
					Hashtable audit_info = new Hashtable();
									
					// The GUID is passed without its braces; for example '{ab-12}' gives 'ab-12'.
					// Policy step results land in policyStatusMap and audit values in audit_info.
					disablePolicyMessage = DeleteUtil.executeDisablePolicyTasks(domainName, loginId, (guid.substring(guid.indexOf("{")+1, guid.indexOf("}"))), distinguishedName, sid, result, rb, policyStatusMap,null,audit_info);
				if(policyStatusMap.size()>0){
					// Delayed tasks created by the policy are merged into delayedTaskDO, and the
					// rows already in it are relabelled with this action and the management-task
					// source.
					if(policyStatusMap.containsKey("DelayedTaskDO")) {
						DataObject disablePolicyDO = (DataObject)policyStatusMap.remove("DelayedTaskDO");
						if(delayedTaskDO!=null && !delayedTaskDO.isEmpty()) {
							
							Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
							while(itr.hasNext()){
								Row r = (Row)itr.next();
								r.set("ACTION_NAME",getActionName());
								r.set("SOURCE_ACTION","admp.mgmt.delayed_task.mgmt_task");
							}
						}
						if(disablePolicyDO!=null && !disablePolicyDO.isEmpty()) {
							if(delayedTaskDO!=null && !delayedTaskDO.isEmpty())
								delayedTaskDO.merge(disablePolicyDO);
							else 
								delayedTaskDO = disablePolicyDO;
						}
					}
					disablePolicyStatusMap = policyStatusMap;
					// When the policy's move-users step succeeded and moving is enabled,
					// distinguishedName is switched to the policy's target OU so the later steps
					// address the moved user.
					if(policyStatusMap.get(rb.getString("admp.admin.custom_settgs.del_policy.text_move_users_to_container")) != null){
						String disableMessage = (String)policyStatusMap.get(rb.getString("admp.admin.custom_settgs.del_policy.text_move_users_to_container"));
						if(disableMessage != null && disableMessage.equalsIgnoreCase(rb.getString("admp.common.text.success"))){
							HashMap<String, String> policyMap = DeprovisionUtil.getDisablePolicyMap(domainName);
							if(Boolean.valueOf(policyMap.get("move_users")))
							{
								String moveUserTo = policyMap.get("move_users_to_ou");
								distinguishedName = "CN="+CommonUtil.escapeString(fullName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS)+","+moveUserTo;
							}
						}
					}
					// A password reset by the policy replaces the password shown to the operator.
					if(policyStatusMap.get(rb.getString("admp.mgmt.user_mgmt.mgmtname.reset_pwd")) != null){
						password = (String)audit_info.get("password") ;
					}
					}
				}
				
				if( removedProxyAddresses.size()>0 ) {
					StringBuilder proxyError = new StringBuilder();
					for(int index=0; index<removedProxyAddresses.size(); index++) {
						Hashtable hash = removedProxyAddresses.get(index);
						if(index>0) {
							proxyError.append(", ");
						}
						String proxyAddress = (String) hash.get("PROXY_ADDRESS");
						String assignedUserName = (String) hash.get("USER_NAME");
		 				proxyError.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_proxy_already_exist_for_the_user"), proxyAddress, assignedUserName));
					}
					String proxyErrorString = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.error_str.error_removed_proxy_addresses"), proxyError.toString());
					Hashtable errorHash = new Hashtable();
					errorHash.put("ERROR_MESSAGE", proxyErrorString);
					errorHash.put("NATIVE_ERROR_MESSAGE", ".");
					if(!isBulkMgmt){
						if(nativeStatusProps.get("CREATION_MESSAGE") == null){
							ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
							errorList.add(errorHash);
							nativeStatusProps.put("CREATION_MESSAGE",errorList);
						}
						else{
							((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(errorHash);
						}
					}
					else{
						nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+ proxyErrorString);
					}
					nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
					nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
					nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				}
				// Send-As is applied after the main write, as a SID difference against AD (see
				// setSendAsList).
				if(props.get("sendAs") != null){
					setSendAsList((ArrayList) props.get("sendAs"));
				}
				try{
					// Enabling prevent-deletion updates the user's ACEs and, unless the user sits
					// directly under the domain root, the parent container too. Disabling only
					// updates the user. The value is added to propList for the audit.
					if(props.get("preventDeletion")!= null){
						Properties grpList = new Properties();
						grpList.put("ATTRIB_LDAP_NAME", "preventDeletion");
						grpList.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.prevent_deletion"));
						grpList.put("ATTRIB_VALUE_COUNT", new Long(1) );	
						try{	
							if(Boolean.valueOf(props.get("preventDeletion").toString()))
							{				 	
								grpList.put("ATTRIB_VALUE", "true");
								propList.add(grpList);
								String rootName = StrUtil.getContainerDNFromDN(distinguishedName);						
								updatePreventDeletion(distinguishedName,"add");
								if(!rootName.equalsIgnoreCase(defaultNamingContext)) 
									updateParent(rootName);
							}
							else				 	
							{
								grpList.put("ATTRIB_VALUE", "false");
								propList.add(grpList);
								updatePreventDeletion(distinguishedName,"delete");
							}
							
						}
						
						catch(LocalizedException le){
							le.printStackTrace();
							
							Hashtable hash = new Hashtable();
							hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_objects.statmsg.error_modifying_preventDeletion"), rb.getString("admp.mgmt.fc_layout_common.text_user"), le.getMessage(rb)));
							if(!isBulkMgmt){
								if(nativeStatusProps.get("CREATION_MESSAGE")==null)
									nativeStatusProps.put("CREATION_MESSAGE",new ArrayList<Hashtable>());
								((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
							}else{
								nativeStatusProps.setProperty("CREATION_MESSAGE",(nativeStatusProps.getProperty("CREATION_MESSAGE","")+" "+ (String)hash.get("ERROR_MESSAGE")));
							}	
							nativeStatusProps.setProperty("STATUS_MESSAGE","");					
							
							nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
							nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
							nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
							return;
						}catch(Exception e2){
							e2.printStackTrace();	
							
							String err = e2.getMessage();
							if( (err != null) && (!err.equalsIgnoreCase("")) )
								err = rb.getString(err);
							
							Hashtable hash = new Hashtable();
							hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_objects.statmsg.error_modifying_preventDeletion"), rb.getString("admp.mgmt.fc_layout_common.text_user"), err));
							if(!isBulkMgmt){
								if(nativeStatusProps.get("CREATION_MESSAGE")==null)
									nativeStatusProps.put("CREATION_MESSAGE",new ArrayList<Hashtable>());
								((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
							}else{
								nativeStatusProps.setProperty("CREATION_MESSAGE",(nativeStatusProps.getProperty("CREATION_MESSAGE","")+" "+ (String)hash.get("ERROR_MESSAGE")));
							}	
							nativeStatusProps.setProperty("STATUS_MESSAGE","");					
							
							nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
							nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
							nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
							return;
						}
						
					} 
				}catch(Exception e2){
					e2.printStackTrace();
					Hashtable hash = new Hashtable();
					if( (e2.getMessage()) != null ){
						hash.put("NATIVE_ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_modifying_preventDeletion"), rb.getString(e2.getMessage())));
					}
					else{
						hash.put("NATIVE_ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_modifying_preventDeletion"), new Object[] { }));
					}
					if(nativeStatusProps.get("CREATION_MESSAGE")==null)
						nativeStatusProps.put("CREATION_MESSAGE",new ArrayList<Hashtable>());
					((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
					nativeStatusProps.setProperty("STATUS_MESSAGE","");
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				}
				// run() is called directly, so the GSuite sync for the new mail address finishes
				// on this thread before modifyUser continues, and only in single-user mode.
				if(props.get("mailAttribtueValue")!=null && GSuiteDetails!=null && !GSuiteDetails.isEmpty()){
					//if nativeProperties contains mailAttribtueValue , then for that user call gapps thread.
					String email=props.getProperty("mailAttribtueValue");
					emailVsGuidMap.put(email, getGuid());
					if(!isBulkMgmt){//this code is only for single user management
						ADGAppsSyncThread gapps=new ADGAppsSyncThread(loginId,rb,emailVsGuidMap, GSuiteDetails);
						gapps.run();
					}
				}
				// Office 365 changes need stored O365 credentials and, unless delegation checks
				// are off or this is workflow execution, a delegated tenant. Either failure ends
				// the run with a warning.
				if(props.get("o365ObjectIdForExe") != null){
					Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName, loginId);
					String userObjectID = (String) props.get("o365ObjectIdForExe");
					if(o365ConfigProp == null){
						nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
						nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
						nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
						nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.fc_layout.no_office365_credentials"));
						return ;
					}
					String o365TenantId = o365ConfigProp.getProperty("username");// tenant id
					if(!isWorkflowExcution() && getIsDelegationCheckNeeded()){
						ArrayList<String> delegatedTenantIdList =  O365MgmtHandler.getO365WaadTenantIdList(authObject);
						if(delegatedTenantIdList.isEmpty() || !delegatedTenantIdList.contains(o365TenantId)){
							nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
							nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
							nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
							nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.admin.server_settings.env_var.unable_to_update_variables")+ ". " +rb.getString("admp.reports.waad.check_o365_delegated"));
							return ;
						}
					}
					// Errors from the O365 steps are joined into one message; the AD changes
					// already made stay in place and the status becomes WARNING.
					String errorMessage = executeO365NativeProps(props, o365TenantId, userObjectID, rb);
					if(!errorMessage.isEmpty()){
						String status = rb.getString("admp.mgmt.common.statmsg.updated_with_errors")+errorMessage;
						Hashtable hash = new Hashtable();
						hash.put("ERROR_MESSAGE",  errorMessage);
						if(!isBulkMgmt){
							if(nativeStatusProps.get("CREATION_MESSAGE")==null)
								nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
							((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
						}
						else{
							nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+errorMessage);
						}
						nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
						nativeStatusProps.setProperty("STATUS_MESSAGE", status);
					}
					if(props.get("O365Audit") != null){
						propList.addAll((ArrayList)props.get("O365Audit"));	
					}
				}
		 	}
			// Group removals run only when the main write was not SEVERE. Groups in the user's own
			// domain are removed directly, and the others are grouped by domain and removed with a
			// cross-forest flag that compares forest ids.
			if( (CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) && (distinguishedName != null) && !(toBeRemovedGroupList.isEmpty()) )
			{
				String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
				HashMap ouAndExcludeMapForAction = null;
				if(isOUDelegation){
					ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.userModificationRemGrpActionId, authObject);
				}
				// The removable group list for the user's domain is fetched once per instance.
				if(groupListForRemoveAction == null){
					groupListForRemoveAction = UserMgmtUtil.getGroupList(loginId, defaultNamingContext, ouAndExcludeMapForAction);
				}
				Hashtable<String, ArrayList<String>> crossDomainGroups = new Hashtable<String, ArrayList<String>>();
				for(int i=0;i < toBeRemovedGroupList.size();i++) {
					String groupDN = (String) toBeRemovedGroupList.get(i);
					String groupDomainName = DomainUtil.getDomainNamefromDN(groupDN);
					if(!groupDomainName.equalsIgnoreCase(domainName)){
						ArrayList<String> tempList = crossDomainGroups.get(groupDomainName);
						if(tempList == null){
							tempList = new ArrayList<String>();
							crossDomainGroups.put(groupDomainName, tempList);
						}
						tempList.add(groupDN);
					}else{
						removeCrossDomainMemberShip(groupDomainName, groupListForRemoveAction, groupDN, distinguishedName, false);
					}
				}
				if(!crossDomainGroups.isEmpty()){
					Long forestId = ForestHandler.getForestId(domainName);
					Enumeration e2 = crossDomainGroups.keys();
					while(e2.hasMoreElements()){
						String groupDomain = (String) e2.nextElement();
						ArrayList<String> crossDomainList = crossDomainGroups.get(groupDomain);
						String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
						if(isOUDelegation)
							ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain, FcExecuteActionConstants.userModificationRemGrpActionId, authObject);
						
						ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId, defNC, ouAndExcludeMapForAction);
						boolean isCrossForest = true;
						Long tempForestId = ForestHandler.getForestId(groupDomain);
						if(forestId.equals(tempForestId)){
							isCrossForest = false;
						}
						for(String groupDN : crossDomainList){
							removeCrossDomainMemberShip(groupDomain, otherDomainGroupList, groupDN, distinguishedName, isCrossForest);
						}
					}
				}
			}
			// Groups in other domains are added after the main write; any failure turns the status
			// SEVERE, with the message appended as a string too in bulk mode.
			if( (CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) && (!otherDomainGroupList.isEmpty()) )
			{
				StringBuilder otherDomainGroupError = addToCrossDomainGroups(domainName, distinguishedName);
				if(otherDomainGroupError.length() > 0){
					String otherDomainGroupErrorStr = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_other_domain_groups_str"), otherDomainGroupError.toString()); 
					Hashtable hash = new Hashtable();
					hash.put("ERROR_MESSAGE", otherDomainGroupErrorStr);
					if(nativeStatusProps.get("CREATION_MESSAGE") == null){
						nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
					}
					((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
					nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");	
					if(isBulkMgmt)
						nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+otherDomainGroupErrorStr);
				}
			}
			// The name is changed last among the LDAP steps, and distinguishedName is updated so
			// the dial-in, folder and Lync steps address the renamed object.
			if( (CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) && (distinguishedName != null) )
			{
				if( (props.getProperty("userName") != null) && !(props.getProperty("userName").equals("")) )
				{
					modifiedFullName = props.getProperty("userName");
					mgmtLog.log(Level.INFO,"Modifying Name Attribute :"+props.getProperty("userName")+" for the User : "+distinguishedName);
					try{
						ADHandlerForMgmt.modifyUserFullName(domainName,loginId,distinguishedName,modifiedFullName,null);
						distinguishedName = StrUtil.updateFullNameToExistingDN(distinguishedName, modifiedFullName);
					}
					catch(LocalizedException le){
						le.printStackTrace();
						
						Hashtable hash = new Hashtable();
						hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_modifying_fullname"), le.getMessage(rb)));
						if(!isBulkMgmt){
							if(nativeStatusProps.get("CREATION_MESSAGE")==null)
								nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
							((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
						}else{
							nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_modifying_fullname"), le.getMessage(rb)));
						}
						nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
						nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
						nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
					}catch(Exception e2){
						e2.printStackTrace();
					}
				}
				
				// Dial-in is written with the new sAMAccountName when one was given, but errors
				// are looked up under the old one.
				if ( dialinModified ) {
					String updatedSamName = props.getProperty("samAccountName") != null ? props.getProperty("samAccountName") : samAccountName;
					NativeError dialInNativeError = ADHandler.updateDialInProps( domainName, loginId, updatedSamName, distinguishedName, props.getProperty("dialIn") );
					if(!isBulkMgmt){
						setSingleUserErrorMessage(dialInNativeError, "admp.user_mgmt.native.warning.setting_dialin_properties", samAccountName);
					}else{
						setBulkUserErrorMessage( dialInNativeError, "admp.user_mgmt.native.warning.setting_dialin_properties", samAccountName );
					}
				}
				
				// This ACE is used only for the terminal-services home folder below.
				ArrayList aceList = new ArrayList();
				Properties ps = new Properties();
				ps.put ("ACCESS_MASK", new Long(2032127));
				ps.put ("ACE_TYPE", new Long(0));
				ps.put ("INHERIT_TYPE_FLAG", new Long(3));
				ps.put ("DN",CommonUtil.escapeDN(distinguishedName)); //user
				aceList.add(ps);
				// A home folder is created only for a path starting with a backslash, as UNC paths
				// do. Each permission entry gets the user's escaped DN before the call.
				if( !remoteHomeDir.equals("") && remoteHomeDir.startsWith("\\") )
				{
					try{
						Properties properties = (Properties) permissionProps.get("homeFolder");
						String remoteDir = (String) properties.get("remoteHomeDir");
						// One of two flag values is chosen according to the inheritPermissions
						// setting.
						long inheritLong = ((Boolean) properties.get("inheritPermissions")).booleanValue() ? 0x20000000L : 0x80000000L;
						ArrayList<Properties> permissionList = (ArrayList<Properties>)properties.get("folderPermissions");
						for (Properties prop : permissionList) {
							prop.setProperty("DN", CommonUtil.escapeDN(distinguishedName));
						}
						NativeError nativeError = ADHandlerForMgmt.createFolder(domainName, loginId, remoteDir, null, CommonUtil.escapeDN(distinguishedName), permissionList, inheritLong);
						if(!isBulkMgmt){
							AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError,"homeDir");
						}else{
							AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError,"homeDir");
						}
						
						// The share is created only when the folder was created without errors and
						// createShare is set.
						if (nativeError.getErrors() == null && ((Boolean)properties.get("createShare")).booleanValue()) {
							NativeError nativeError2 = ADHandler.shareFolder(domainName, loginId, (String)properties.get("serverName"), (String)properties.get("shareName"), (String)properties.get("localPath"),(ArrayList)properties.get("sharePermissions") );
							if(!isBulkMgmt){
								AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError2,"homeDir");
							}else{
								AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError2,"homeDir");
							}
						}
					}catch(Exception e2){
						e2.printStackTrace();
					}
				}
			   
			   // An access-denied error (code "5") on the terminal-services properties skips
			   // creating the terminal-services home folder.
			   Boolean istermAccessdenied = false;
			   if(nativeStatusProps.get("CREATION_MESSAGE") != null){
		    		ArrayList errors = new ArrayList();
		    		if(!(nativeStatusProps.get("CREATION_MESSAGE") instanceof String) ){
		    			errors =  (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");  
		    			for(Object i : errors){
		    				Hashtable err = (Hashtable)i;
		    				if(err.containsKey("ERROR_CODE")){
		    					if( ((String)err.get("ERROR_CODE")).equalsIgnoreCase("5")){
		    						//access denied error in terminal service
		    						if(((String)err.get("ERROR_MESSAGE")).equalsIgnoreCase("admp.user_mgmt.native.warning.setting_terminal_service_properties")){
		    							istermAccessdenied = true;
		    							break;
		    						}
		    					}
		    				}
		    			}	    			
		    			 
		    		}
		    	}
			   
				if( !tsRemoteHomeDir.equals("") && tsRemoteHomeDir.startsWith("\\") && !istermAccessdenied)
				{
					try{
						NativeError nativeError = ADHandlerForMgmt.createFolder(domainName, loginId, tsRemoteHomeDir,null, distinguishedName, aceList,0x20000000L);
						if(!isBulkMgmt){
							AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError,"tsHomeDir");
						}else{
							AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError,"tsHomeDir");
						}
					}catch(Exception e2){
						e2.printStackTrace();
					}
				}
				Properties customScriptProps = (Properties)props.get("customScriptDetails");
				if(customScriptProps != null){
					// The custom script runs on SUCCESS, or on WARNING when the script is set to
					// ignore warnings; its output goes to customScriptResult.
					boolean ignoreWarning = (Boolean)customScriptProps.get("IGNORE_WARNING");
					if(CREATION_STATUS.equalsIgnoreCase("SUCCESS") || ((ignoreWarning) && CREATION_STATUS.equalsIgnoreCase("WARNING")) ){
						customScriptProps.put("OBJECT_NAME", samAccountName);
						customScriptResult = customScriptExecution(customScriptProps);
					}
				}
			}
			
			// Without a mailbox server the Exchange photo is written to thumbnailPhoto instead;
			// success is noted in photoFileError.
			if((exchangePhotoFilePath != null) && (mailBoxServer == null) ){
				if(hdtConfiguredProperties == null)
					hdtConfiguredProperties = HDTDomainHandler.getConfiguredValues(domainName, loginId);
				
				String defaultNamingContext = hdtConfiguredProperties.getProperty("DEFAULT_NAMING_CONTEXT");
				Hashtable hash = (Hashtable) props.get("exchangePhoto");
				String uniqueOperationId = (String) hash.get("UNIQUE_OPERATION_ID");
				File photoFile = UserPhotoMgmtUtil.getMatchingFileForExecution(exchangePhotoFilePath,"thumbnailPhoto",uniqueOperationId);
					if(photoFile != null && photoFile.exists()){
						ArrayList<Hashtable>list = new ArrayList();
						UserPhotoMgmtUtil.updateHashWithThumbnailPhotoAttribute(photoFile, hash);
						list.add(hash);
							NativeError thumbnailPhotoError = ADHandler.searchAndModifyUser(domainName, loginId, defaultNamingContext, searchString,  StrUtil.getContainerDNFromDN(distinguishedName), null, list, new ArrayList<Hashtable>(), new ArrayList<Hashtable>(), new ArrayList<Hashtable>(), new ArrayList<Hashtable>(),false);
							if(thumbnailPhotoError.getErrorList(searchString).size() ==0){
								photoFileError = photoFileError+" "+rb.getString("admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_attrib_updated_successfully");
							}
			   }
			}
			// photoFileError is reported as a warning only when the run is not SEVERE.
			if((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) ){
		    	if(photoFileError.length()>0){
		    		Hashtable hash = new Hashtable();
					hash.put("ERROR_MESSAGE",  rb.getString(photoFileError));
					if(!isBulkMgmt){
						if(nativeStatusProps.get("CREATION_MESSAGE")==null)
							nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
						((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
					}else{
						nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString(photoFileError));
					}
		    		nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
		    		nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
		    		nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
		    	}
			}
			// Updating Lync Properties
			if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) && (distinguishedName != null) && isLyncEnabled && (rtcHomeServer!=null)) {
				// The Lync pool is the pool read from AD, or else the home server's DNS host name.
				// With no pool nothing Lync-related is applied.
				String referrerPoolName = null;
				if(lyncPoolName != null)
					referrerPoolName = lyncPoolName;
				else{
					Properties lcsServerDetails = LCSServerHandler.getLCSLyncServerProperties(rtcHomeServer);
					if(lcsServerDetails != null && lcsServerDetails.get("DNS_HOST_NAME") != null){
						referrerPoolName = (String)lcsServerDetails.get("DNS_HOST_NAME");
					}
				}
				if (referrerPoolName != null) {
					// If the earlier Lync read failed, the requested Lync changes are not pushed
					// and a runspace error naming the pool is reported instead.
					if( (!lyncDetails.isEmpty() && !canConnectToLyncServer) ){
						if(!isBulkMgmt){
							setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.create_lync.error.unable_to_load_runspace")+" - "+referrerPoolName);
						}else{
							nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString("admp.mgmt.user_mgmt.create_lync.error.unable_to_load_runspace")+" - "+referrerPoolName);
						}
					}
					else{
						String dcFqdn =  getValidDCForLyncOperations(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName));
						ArrayList policyList = (ArrayList)lyncDetails.get("lyncPolicies");
						// Policies are granted one by one, and each failed grant adds its own
						// message.
						if(policyList!=null) {
							ArrayList policyListForAD=FcLayoutUtil.getPoliciesForAD(policyList);
							//Policy
							ArrayList grantPolicyErrors = ADHandlerForMgmt.grantPolicyforUser(policyListForAD, distinguishedName, domainName, loginId, referrerPoolName, dcFqdn);
							for(int errorIndex=0; errorIndex<grantPolicyErrors.size(); errorIndex++) {
				                Properties policyStatusProp = (Properties)grantPolicyErrors.get(errorIndex);
				                String policyError = (String)policyStatusProp.get("IsSuccess");
				                rb.getString("admp.mgmt.user_mgmt.cre_template.heading_"+(String)policyStatusProp.get("POLICY_TYPE"));
				                if(policyError !=null && !policyError.equalsIgnoreCase("true")){
				                	if(!isBulkMgmt){
				                		setSingleUserErrorMessage(rb.getString(policyError));
									}else{
										nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString(policyError));
									}
				                }
				            }
						}
											
						String lineURI = (String)lyncDetails.get("lyncLineUri");
						String lineServerURI =(String)lyncDetails.get("lyncLineServerUri");
						String telephonyType = (String)lyncDetails.get("lyncTelephonyType");
						String primarySIPAddress = (String)lyncDetails.get("lyncSipAddress");
						
						ArrayList telephonyList = new ArrayList();
						if(primarySIPAddress != null && primarySIPAddress.length() > 0){
							if(!primarySIPAddress.startsWith("sip:") && !primarySIPAddress.startsWith("SIP:"))
								primarySIPAddress = "sip:"+primarySIPAddress;
													
							Properties telephonyProp = new Properties();
							telephonyProp.put("PARAMETER", "SipAddress");
							telephonyProp.put("VALUE", primarySIPAddress);
							telephonyList.add(telephonyProp);						
						}
						if(lineURI !=null && lineURI.trim().length()>0){
							Properties telephonyProp = new Properties();
							telephonyProp.put("PARAMETER", "LineURI");
							telephonyProp.put("VALUE", lineURI);
							telephonyList.add(telephonyProp);
						}
						if(lineServerURI !=null && lineServerURI.trim().length()>0){
							Properties telephonyProp = new Properties();
							telephonyProp.put("PARAMETER", "LineServerURI");
							telephonyProp.put("VALUE", lineServerURI);
							telephonyList.add(telephonyProp);	
						}
						// The three switches default to $false, and the chosen type turns on one
						// or two of them: RemoteCallControlOnly sets both
						// RemoteCallControlTelephonyEnabled and AudioVideoDisabled. An unknown
						// type leaves all three false.
						if(telephonyType !=null && telephonyType.trim().length()>0){
						

							Properties audioVideoDisableProps = new Properties();
							audioVideoDisableProps.put("PARAMETER", "AudioVideoDisabled");
							audioVideoDisableProps.put("VALUE", "$false");
							
							Properties remoteCallControlProps = new Properties();
							remoteCallControlProps.put("PARAMETER", "RemoteCallControlTelephonyEnabled");
							remoteCallControlProps.put("VALUE", "$false");
							
							Properties enterpriseProps = new Properties();
							enterpriseProps.put("PARAMETER", "EnterpriseVoiceEnabled");
							enterpriseProps.put("VALUE", "$false");
							
							if(telephonyType.equalsIgnoreCase("EnterpriseVoiceEnabled")){
								enterpriseProps.put("VALUE", "$true");
							}else if(telephonyType.equalsIgnoreCase("AudioVideoDisabled")){
								audioVideoDisableProps.put("VALUE", "$true");							
							}else if(telephonyType.equalsIgnoreCase("RemoteCallControlTelephonyEnabled")){							
								remoteCallControlProps.put("VALUE", "$true");														
							}else if(telephonyType.equalsIgnoreCase("RemoteCallControlOnly")){
								remoteCallControlProps.put("VALUE", "$true");							
								audioVideoDisableProps.put("VALUE", "$true");						
							}
							
							telephonyList.add(audioVideoDisableProps);
							telephonyList.add(remoteCallControlProps);
							telephonyList.add(enterpriseProps);
						}			
								
						if(telephonyList.size()>0){
							String telephonyError = ADHandlerForMgmt.enableTelephonyOptions(distinguishedName, telephonyList, domainName, loginId, referrerPoolName, dcFqdn);
							if(telephonyError.length() != 0) {
								mgmtLog.log(Level.INFO," lync_telephony_error " + telephonyError);
								if(!isBulkMgmt){
									setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.error_str.error_setting_lync_attribs")+" - "+rb.getString(telephonyError));
								}else{
									nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString("admp.mgmt.user_mgmt.cre_single_user.error_str.error_setting_lync_attribs")+" - "+rb.getString(telephonyError));
								}
							}
						}
						
						
						// The audited PIN value is the PIN the server returned, 'automatic' when
						// an empty PIN was requested and none came back, and otherwise the
						// requested PIN.
						String lyncPIN = (String)lyncDetails.get("lyncPIN");
						if(lyncPIN != null){
							Properties lyncPINResult = ADHandler.setLyncPIN(distinguishedName, lyncPIN, domainName, loginId, referrerPoolName, dcFqdn);
							String returnPINValue = "";
							if(lyncPINResult != null ){
								if(lyncPINResult.get("pinError")!= null ){
									String errorMsg = (String)lyncPINResult.get("pinError");
									mgmtLog.log(Level.INFO," lync_pin_error " + errorMsg);
									if(!isBulkMgmt){
										setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.error_str.error_setting_lync_pin")+" - "+rb.getString(errorMsg));
									}else{
										nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString("admp.mgmt.user_mgmt.cre_single_user.error_str.error_setting_lync_pin")+" "+rb.getString(errorMsg));
									}
									
								}else if(lyncPINResult.get("pinValue") != null){																		
                                        lyncPin = (String)lyncPINResult.get("pinValue");									
								}else
								{
									System.out.println("PIN value not populated...");
								}
								Properties addProps = new Properties();
								addProps.put("ATTRIB_LDAP_NAME", "lyncPIN");
								if(lyncPin != null && !lyncPin.equals("")){
									addProps.put("ATTRIB_VALUE", lyncPin);
								}else if(lyncPIN.equals("")){
									addProps.put("ATTRIB_VALUE", "automatic");
								}else{
									addProps.put("ATTRIB_VALUE", lyncPIN);
								}	
								lyncAuditPropList.add(addProps);
							}
								
						}
					}
				}
			}
			// For workflow types 0 and 1, up to five of these attributes that have a column name
			// are copied into the result-data row of this object index; the update runs only if at
			// least one was found.
			String[] wfStatusColumns = new String[]{"displayName","description","sAMAccountName","userPrincipalName","mail"};
			if( (workFlowType == 0 || workFlowType == 1) &&
		    		 (this.fcNativeProperties.getPropList() != null && this.fcNativeProperties.getPropList().size() != 0) )
		     {
				ArrayList<Hashtable> fcNatPropList = this.fcNativeProperties.getPropList();
				int updateColCount = 0;
				
				UpdateQuery query = new UpdateQueryImpl("FcBulkUserSingleVals");
				Criteria crit = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), objectIndexId, 0);
				crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), Integer.valueOf(FcExecuteActionConstants.resultDataId), 0));
				query.setCriteria(crit);						
				for(int i=0; i<fcNatPropList.size() && updateColCount < wfStatusColumns.length; i++) {
						Hashtable prop = fcNatPropList.get(i);
						String ldapName = (String) prop.get("ATTRIB_LDAP_NAME");
						if(Arrays.asList(wfStatusColumns).contains(ldapName) && prop.get("ATTRIB_COLUMN_NAME")!=null){
							query.setUpdateColumn((String)prop.get("ATTRIB_COLUMN_NAME"),(String) prop.get("ATTRIB_VALUE"));
							updateColCount++;
						}
				}
				if(updateColCount != 0){
					CommonUtil.getPersistence().update(query);
				}
			}
			
			// Fields the operator was not allowed to change are reported last, as a message added
			// to the status.
			if(!getUnAuthFieldsErrorMsg().equals("")){
	     		if(!isBulkMgmt){
	     			setSingleUserErrorMessage(getUnAuthFieldsErrorMsg());
	     		}else{
	     			nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+getUnAuthFieldsErrorMsg());
	     		}
	     	}
			mgmtLog.log(Level.INFO," Fc User Modification Listener finished ");
		}
		catch (Exception e) {
			handleExceptionAndSetErrorStatusMessage(e);
		}
	}

    /**
     * Applies the retention, managed-folder and UM policies from props to the mailbox. The server
     * name is the text after the last lowercase 'cn=' in mailBoxServer; for example
     * '.../cn=Servers/cn=EX01' gives 'EX01'. Nothing runs without such a part.
     */
    public void setExchangeMailboxAttributes(Properties props, Properties exchangeServerDetails){
	   	try{
	   		if(mailBoxServer != null){
	   			int index = mailBoxServer.lastIndexOf("cn=");
	   			if(index == -1 || mailBoxServer.trim().length() <=index+3) return;
	   			String exchangeServerName = mailBoxServer.substring(index+3);
	   			if(props.get("msExchMailboxTemplateLink") != null){
	   				String retentionPolicy = props.getProperty("msExchMailboxTemplateLink");
	   				String retentionPolicyResult = ADHandler.applyRetentionPolicy(domainName, loginId, exchangeServerName, distinguishedName, retentionPolicy, exchangeServerDetails);
	   				if(retentionPolicyResult.trim().length() > 0){
	   					String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.retention_policy"), rb.getString(retentionPolicyResult));
	   					if(!isBulkMgmt) setSingleUserErrorMessage(errorMsg);
	   					else nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(errorMsg));
	   					nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
	   				}
	   			}
	   			if(props.get("msExchMailboxRecipientTemplate") != null){
	   				String retentionPolicy = props.getProperty("msExchMailboxRecipientTemplate");
	   				String managedMailboxResult = ADHandler.applyManagedMBPolicy(domainName, loginId, exchangeServerName, distinguishedName, retentionPolicy, exchangeServerDetails);
	   				if(managedMailboxResult.trim().length() > 0){
	   					String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.managed_policy"), rb.getString(managedMailboxResult));
	   					if(!isBulkMgmt) setSingleUserErrorMessage(errorMsg);
	   					else nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(errorMsg));
	   					nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
	   				}
	   			}
	   			if(props.get("msExchUMMailBoxPolicy") != null){
	   				Properties umPolicyDetails = (Properties)props.get("msExchUMMailBoxPolicy");
	   				String policyName = (String)umPolicyDetails.get("policyName");
	   				String umPolicyResult = "";
	   				// An empty UM policy name only disables UM. Otherwise UM is disabled and then
	   				// enabled with the new policy, extension and PIN settings.
	   				if(policyName.equals("")) umPolicyResult = ADHandler.disableUMMailbox(domainName, loginId, exchangeServerName, distinguishedName, exchangeServerDetails);
	   				else{
	   					ADHandler.disableUMMailbox(domainName, loginId, exchangeServerName, distinguishedName, exchangeServerDetails);
	   					umPolicyResult = ADHandler.enableUMMailbox(domainName, loginId, exchangeServerName, distinguishedName, policyName, (String)umPolicyDetails.get("extension"), (String)umPolicyDetails.get("pin"), (String)umPolicyDetails.get("resetPin"), (String)umPolicyDetails.get("SIPResourceIdentifier"), exchangeServerDetails);
		   			}
		   			if(umPolicyResult.trim().length() > 0){
		   				String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.um_policy"), rb.getString(umPolicyResult));
	   					if(!isBulkMgmt) setSingleUserErrorMessage(errorMsg);
	   					else nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(errorMsg));
	   					nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
		   			}
	   			}
	   		}
	   	}
	   	catch(Exception e){
	   		handleExceptionAndSetErrorStatusMessage(e);
	   	}
	   }

    /**
     * Logs the exception and marks the run SEVERE with an internal-error message, in the format of
     * the current mode and with the unauthorized-fields text appended.
     */
    public void handleExceptionAndSetErrorStatusMessage(Exception exception)
	{
		mgmtLog.log(Level.SEVERE,"Native Exception : "+exception.getMessage());
		exception.printStackTrace();
		nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
		nativeStatusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
		nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
		if(isBulkMgmt)
			nativeStatusProps.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.internal_error")+". "+ getUnAuthFieldsErrorMsg());
		else
			setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error")+". "+ getUnAuthFieldsErrorMsg());
	}

    /**
     * Passes triggeredBy to the conversion when set. Office 365 properties are built only when an
     * O365 object id is known and there are changed fields.
     */
    public void addAttributeToNativeProps(FcFormDataContainer modifiedFieldsContainer, FcNativeProperties fcNativeProperties, Properties ldapVsValueProps) throws Exception{
    	if(triggeredBy != null){
    		ldapVsValueProps.setProperty("triggeredBy", triggeredBy.toString());
    	}
    	getProperties(true, modifiedFieldsContainer, fcNativeProperties, ldapVsValueProps, "user", FcExecuteActionConstants.userModificationTemplateCategoryId);
    	String objectID = (String)ldapVsValueProps.get("o365ObjectID");
    	if(objectID != null && !objectID.equals("") && modifiedFieldsContainer.size() > 0){
    		getO365Properties(modifiedFieldsContainer, fcNativeProperties, ldapVsValueProps, "o365user", FcExecuteActionConstants.userModificationTemplateCategoryId);
        }
    }

    /**
	* Sets the Creation Status as success unless the status is SEVERE
	*/
	@Override
	public void setIsCreationSuccess(){
		if(nativeStatusProps != null){
			String creationStatus = nativeStatusProps.getProperty("CREATION_STATUS");
			// WARNING counts as success. When the status is SEVERE nothing is set, so the previous
			// flag value stays.
			if(!creationStatus.equalsIgnoreCase("SEVERE")) setIsCreationSuccess(true);
		}
		else setIsCreationSuccess(false);
	}

	/**
	* Called to set the status msg for the response page to be displayed to the user.
	*/
	@Override
	public void setStatusMsgForResponse(HttpServletRequest request){
		// templateId must be a numeric request parameter. Its layout name is audited as
		// TEMPLATE_NAME, and the caller's remote host becomes the audit host.
		request.setAttribute("statusProps", nativeStatusProps);
		request.setAttribute("password", password);
		request.setAttribute("passwordType", passwordType);
		request.setAttribute("lyncPin", lyncPin);
		request.setAttribute("customScriptResult", customScriptResult);
		hostId = request.getRemoteHost();
		Long tid = new Long(request.getParameter("templateId"));
		Properties toAudit = new Properties();
		toAudit.setProperty("TEMPLATE_NAME", FcLayoutViewHandler.getLayoutName(tid, rb));
		updateAuditEntries(null, toAudit, false);
	}

	/**
	* This updates the current audit entries
	* @return The audit trail id for future reference
	*/
	public Long updateAuditEntries() {
		// Audits without object ids or template details.
		return updateAuditEntries(null);
	}

	/**
	* This updates the current audit entries and adds the object ids to it	
	* @param auditObjectIdList ArrayList containing the object ids to add to the audit entries
	* @return The audit trail id for future reference
	*/
	public Long updateAuditEntries(ArrayList<Long> auditObjectIdList) {
		// Audits without template details, as a non-CSV run.
		return updateAuditEntries(auditObjectIdList, null, false);
	}

    /**
     * Chooses the report id and task from the mode. Returns null without auditing when nothing
     * changed; otherwise builds and writes the audit rows and, in single-user success, starts
     * TriggerPostOrchestration. Returns the audit id, or 0 when an exception came first.
     */
    public Long updateAuditEntries(ArrayList<Long> auditObjectIdList, Properties toAudit, Boolean isCSV) {
        Long audit_id = 0l;
        Long object_id = 0l;
        try {
            String task = "";
            // Report ids: 6006 for bulk, 6008 for single-user and 6102 for bulk-by-template.
            // Workflow execution overrides these: type 0 counts as single-user, any other type as
            // bulk-by-template.
            reportId = 6006;
            task = "jsp.UserManagement.UserAdmin.modify_users";
            if(!isBulkMgmt){
                reportId = 6008;
                task = "admp.mgmt.user_mgmt.mod_single_user.mgmtname.modify_single_user";
            }
      if(isMgmtBulkModification){
                reportId = 6102;
                task = "jsp.UserManagement.UserAdmin.modify_bulk_users_using_templates";
            }
            if(isWorkflowExcution && workFlowType.compareTo(0l) == 0){
                reportId = 6008;
                task = "admp.mgmt.user_mgmt.mod_single_user.mgmtname.modify_single_user";
                if (isCSV) {
                    task = "admp.workflow.layout.createrequest.category_modify_users_by_csv";
                }
            }else if(isWorkflowExcution){
                reportId = 6006;
                task = "jsp.UserManagement.UserAdmin.modify_bulk_users_using_templates";
                actionName = "jsp.UserManagement.UserAdmin.modify_bulk_users_using_templates";
                if(actionIdList == null){
                    actionIdList = new ArrayList<String>();
                }
                actionIdList.add(DelegationUtil.MODIFY_USER_BY_TEMPLATE_ACTION_ID.toString());
            }
            // moduleUsed is derived from the workflow type only when the caller did not set it;
            // types 0 to 3 map to workflow, automation, SSP request and REST request.
            if(moduleUsed == null || moduleUsed.isEmpty()){
                if(workFlowType.longValue() == 2l ){
                    moduleUsed = rb.getString("admp.workflow.listrequest.request_mode.ssp_api_request");// SSP Request
                }else if(workFlowType.longValue() == 3l ){
                    moduleUsed =rb.getString("admp.workflow.listrequest.request_mode.rest_api_request"); // API Request
                }else if(workFlowType.longValue() == 1l ){
                    moduleUsed =rb.getString("admp.auto.automation.heading.automation"); // Automation Request
                }else if(workFlowType.longValue() == 0l ){
                    moduleUsed =rb.getString("admp.home.feature.heading.workflow"); // Workflow Request
                }else{
                    moduleUsed ="";
                }
            }
            // No changes and all native lists empty: no audit is written. In workflow execution
            // with notifying automation, a minimal audit object is still kept for the
            // notification.
            if (!isChangesFound && (fcNativeProperties.getPropList() == null || fcNativeProperties.getPropList().size() == 0) && (fcNativeProperties.getModifyList() == null || fcNativeProperties.getModifyList().size() == 0) 
                    && (fcNativeProperties.getTsList() == null || fcNativeProperties.getTsList().size() == 0) && (fcNativeProperties.getWinNTAttributeList() == null || fcNativeProperties.getWinNTAttributeList().size() == 0)
                    && (groupList == null || groupList.size() == 0) && (customList == null || customList.size() == 0)) {
                if (isWorkflowExcution()) {
                   NotificationMacro macro =(NotificationMacro)NotificationTemplateHandler.macroMap.get(wfRequestId);
                   if( macro !=null && AutomationUtil.isNotifyEnabledAutomation((Long)macro.getIds().get("automationId"))){
                       DataObject auditDataObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
                        HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb, moduleUsed, requestId, task, actionCategory);
                        HDTAuditUtil.fillAuditObjDetails(audit_id, samAccountName, domainName, auditDataObj);
                        if( auditDataObject!=null){
                            auditDataObject.merge(auditDataObj);
                        }
                        else{
                            auditDataObject=auditDataObj;
                        }
                   }
                } else {
                    if (moduleUsed.equals("CalvoDex ServiceDesk Plus")) {
                        return null;
                    }
                }
                return null;
            } else {
                DataObject auditDataObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
                if (authToken != null && !authToken.isEmpty()) {
                    audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authToken, reportId, auditDataObj, rb, moduleUsed, requestId, task, actionCategory);
                } else {
                    audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb, moduleUsed, requestId, task, actionCategory);
                }
        // AuditObjDetails For User level
               object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, samAccountName, guid, domainName, auditDataObj,objectType);
               // The object id links the status written below to this user's audit object.
               Hashtable audit_info = new Hashtable<String,Object>(); 
               audit_info.put("object_id", object_id);

				// Action ids collected here go to orchestration; the modify-single-user id is
				// always added.
				if(actionIdList == null){
					actionIdList = new ArrayList<String>();
				}
				actionIdList.add(DelegationUtil.MODIFY_SINGLE_USER_ACTION_ID.toString());
                // The object id is handed back to the caller only when the run was not SEVERE.
                if(auditObjectIdList != null && !nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE")){
					auditObjectIdList.add(object_id);
				}
                ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
                ArrayList modifiedMemberOfValues =new ArrayList();
                ArrayList<String> fullGroupList =new ArrayList<>();
                
                if (groupList != null && groupList.size() > 0) {
                    fullGroupList.addAll(groupList);
                }
                Enumeration e = otherDomainGroupList.elements();
                while (e.hasMoreElements()) {
                    ArrayList<Properties> groups = (ArrayList<Properties>) e.nextElement();
                    for (Properties otherDomainGroupProps : groups) {
                        fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
                    }
                }
                // The group audit value is an HTML list: an Added heading with the escaped group
                // DNs, then a Removed heading with a line break before it when both parts are
                // present.
                if(fullGroupList != null && !fullGroupList.isEmpty()){
                   modifiedMemberOfValues.add("<B>" + rb.getString("admp.audit.display_text.added") + "</B>");
                   for(String addedGroup :fullGroupList){
                       modifiedMemberOfValues.add(ClientUtil.htmlEscape(addedGroup));
                   }
                }
                if(toBeRemovedGroupList != null && !toBeRemovedGroupList.isEmpty()){
                   String removedHeading = (modifiedMemberOfValues.isEmpty() ? "" : "<BR/>") + "<B>" + rb.getString("admp.audit.display_text.removed") + "</B>";
                   modifiedMemberOfValues.add(removedHeading);
                   for(String removedGroup :(ArrayList<String>) toBeRemovedGroupList){
                       modifiedMemberOfValues.add(ClientUtil.htmlEscape(removedGroup));
                   }
                }
                if(!modifiedMemberOfValues.isEmpty()){
                    Properties grpList = new Properties();
                    grpList.put("ATTRIB_LDAP_NAME","memberOf");
                    grpList.put("ATTRIB_VALUE_COUNT", 2l);
                    grpList.put("ATTRIB_VALUE", modifiedMemberOfValues);
                    propList.add(grpList);
                }
                ArrayList moveUserAudit =new ArrayList();
                // A move is audited as the from and to OU names and adds the move-user action id.
                if(oldDistinguishedName != null){
                    String ouname = DirectoryObjectUtil.getOUNameFromDN(oldDistinguishedName);
                    String movedFrom = "<B>" + rb.getString("admp.mgmt.common.text.move_from") + "</B><br/> " + ouname;
                    ouname = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
                    String movedTo = "<br/><B>" + rb.getString("admp.mgmt.common.text.move_to") + "</B><br/> " + ouname;
                    moveUserAudit.add(movedFrom);
                    moveUserAudit.add(movedTo);
					actionIdList.add(DelegationUtil.MOVE_USER_ACTION_ID.toString());
                }
                if(!moveUserAudit.isEmpty()){
                    Properties movedList = new Properties();
                    movedList.put("ATTRIB_LDAP_NAME","container");
                    movedList.put("ATTRIB_VALUE_COUNT", 2l);
                    movedList.put("ATTRIB_VALUE", moveUserAudit);
                    propList.add(movedList);
                }

if (customList != null && !customList.isEmpty()) {
                    for (Hashtable customAttribute : customList) {
                        Properties customAuditList = new Properties();
                        customAuditList.put("ATTRIB_LDAP_NAME", (String) customAttribute.get("ATTRIB_LDAP_NAME"));
                        customAuditList.put("ATTRIB_VALUE",customAttribute.get("ATTRIB_VALUE").toString());
                        propList.add(customAuditList);
                    }
                } 

                if (modifiedFullName != null) {
                    Properties nameList = new Properties();
                    nameList.put("ATTRIB_LDAP_NAME", "name");
                    nameList.put("ATTRIB_VALUE", modifiedFullName);
                    propList.add(nameList);
                }
                // The password is audited only as asterisks. The way it was chosen is recorded
                // separately, and any unknown type counts as the operator's own password.
                if (password != null) {
                    Properties pwdProps = new Properties();
                    pwdProps.put("ATTRIB_LDAP_NAME", "password");
                    pwdProps.put("ATTRIB_DISP_NAME", this.rb.getString("admp.common.attrib_disp_name.password"));
                    pwdProps.put("ATTRIB_VALUE", "********");
                    propList.add(pwdProps);
                     actionIdList.add(MgmtActionIdConstants.RESET_PWD_ACTIONID.toString());
					if (passwordType != null) {
						Properties pwdType = new Properties();
						pwdType.put("ATTRIB_LDAP_NAME",this.rb.getString("admp.common.attrib_disp_name.pwd_type"));
						if (passwordType.equals("sameUserNamePwd")) {
							pwdType.put("ATTRIB_VALUE",this.rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.same_as_logon_name"));
						} else if (passwordType.equals("generatePwd")) {
							pwdType.put("ATTRIB_VALUE",this.rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.generate_pwd"));
						} else if (passwordType.equals("blankPwd")) {
							pwdType.put("ATTRIB_VALUE",this.rb.getString("admp.mgmt.fc_layout_common.text_blank_password"));
						}else {
							pwdType.put("ATTRIB_VALUE",this.rb.getString("admp.mgmt.fc_layout_common.text_own_password"));
						}
						propList.add(pwdType);
					}
                }
				if(disableAction){
					actionIdList.add("Disable_"+MgmtActionIdConstants.USERS_ENABLE_DISABLE_ACTIONID);
				}
				if(enableAction){
					actionIdList.add("Enable_"+MgmtActionIdConstants.USERS_ENABLE_DISABLE_ACTIONID);
				}
				Properties props = fcNativeProperties.getProps(); 
				if (props.getProperty("dialIn") != null) {
                    Properties dialInProps = new Properties();
                    String value = props.getProperty("dialIn");
                    if (value.length() == 0) {
                        value = this.rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_ctrl_access_remote_policy");
                    }
                    dialInProps.put("ATTRIB_LDAP_NAME", "msNPAllowDialin");
                    dialInProps.put("ATTRIB_DISP_NAME", this.rb.getString("admp.common.attrib_disp_name.allow_dialin"));
                    dialInProps.put("ATTRIB_VALUE", value);
                    propList.add(dialInProps);
                }
				// Send-As SIDs are shown as DNs when the user or group tables know them; unknown
				// SIDs are appended unchanged.
				if(props.get("sendAs") != null){
					ArrayList sIDList = (ArrayList) props.get("sendAs");
					ArrayList dNList = new ArrayList();
					ArrayList remainingSIDs = (ArrayList) sIDList.clone();
					String[] tableArray = {"ADSMUserGeneralDetails", "ADSMGroupGeneralDetails"};
					String[] requiredColumns = {"DISTINGUISHED_NAME", "SID_STRING"};
					String criteriaColumn = "SID_STRING";
					ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, sIDList);
					for (int i = 0; i < dbValuesList.size(); i++) {
						Properties dbValueProp = (Properties) dbValuesList.get(i);
						dNList.add(dbValueProp.getProperty("DISTINGUISHED_NAME"));
						remainingSIDs.remove(dbValueProp.getProperty("SID_STRING"));
					}

					if (!remainingSIDs.isEmpty()) {
						dNList.addAll(remainingSIDs);
					}
					Properties sendAsProps = new Properties();
					sendAsProps.put("ATTRIB_LDAP_NAME", "sendAs");
					sendAsProps.put("ATTRIB_DISP_NAME", this.rb.getString("admp.common.attrib_disp_name.send_as"));
					sendAsProps.put("ATTRIB_VALUE", dNList);
					propList.add(sendAsProps);
				}
                Properties autoProps = new Properties();
                String autoReplyState = null;
                String starttime=null;
                String endtime=null;
                String internalmessage=null;
                String externalmessage=null;
                if (props.get("autoReplyState") != null){
                    autoReplyState = props.getProperty("autoReplyState");
                }
                // The auto-reply audit mirrors the values sent in modifyUser, including the same
                // %username% rewrite and macro formatting.
                if(autoReplyState != null)
                {
                  Boolean externalMsgState = Boolean.valueOf(props.getProperty("externalMsgState"));
                    if (props.get("internalmessage") != null){
                        internalmessage = props.getProperty("internalmessage");
                    } 
                    if (props.get("externalmessage") != null){
                        externalmessage = props.getProperty("externalmessage");
                    }
                    if(props.get("sDateValue") != null && props.getProperty("sDateValue") .length()>5){
                        starttime = props.getProperty("sDateValue");
                    }
                    if(props.get("eDateValue") != null && props.getProperty("eDateValue") .length()>5){
                        endtime = props.getProperty("eDateValue");
                    }
                    autoProps.put("ATTRIB_LDAP_NAME", "AutoReplyState");

                    if(autoReplyState.equalsIgnoreCase("Scheduled")){
                         autoProps.put("ATTRIB_VALUE", "Scheduled");
                         propList.add(autoProps);
                         if(starttime != null && endtime != null){
                              autoProps = new Properties();
                              autoProps.put("ATTRIB_LDAP_NAME","StartTime");
                              autoProps.put("ATTRIB_VALUE", starttime);
                              propList.add(autoProps);
                              
                              autoProps = new Properties();
                              autoProps.put("ATTRIB_LDAP_NAME","EndTime");
                              autoProps.put("ATTRIB_VALUE", endtime);
                              propList.add(autoProps);
                         }
                    }else{
                        if(autoReplyState.equalsIgnoreCase("Enabled")){
                            autoProps.put("ATTRIB_VALUE", "Enabled");
                            propList.add(autoProps);
                        }else{
                            autoProps.put("ATTRIB_VALUE", "Disabled");
                            propList.add(autoProps);
                        }
                    }
                    if(internalmessage !=null){
                        internalmessage = internalmessage.replaceAll("(?i)%username%", "%name%");
                  String val = FormatClientUtil.getFormatValueForCustomScript(internalmessage,new Hashtable(),domainName,"");
                        autoProps = new Properties();
                        autoProps.put("ATTRIB_LDAP_NAME","InternalMessage");
              autoProps.put("ATTRIB_VALUE", val);
                        propList.add(autoProps);
                        if(externalMsgState){
                            externalmessage = externalmessage.replaceAll("(?i)%username%", "%name%");
                  String val1 = FormatClientUtil.getFormatValueForCustomScript(externalmessage,new Hashtable(),domainName,"");
                            autoProps = new Properties();
                            autoProps.put("ATTRIB_LDAP_NAME","ExternalMessage");
                autoProps.put("ATTRIB_VALUE", val1);
                            propList.add(autoProps);
                            autoProps = new Properties();
                            autoProps.put("ATTRIB_LDAP_NAME","ExternalAudience");
                            autoProps.put("ATTRIB_VALUE", "All");
                            propList.add(autoProps);
                        }else{
                            autoProps = new Properties();
                            autoProps.put("ATTRIB_LDAP_NAME","ExternalAudience");
                            autoProps.put("ATTRIB_VALUE", "NONE");
                            propList.add(autoProps); 
                        }
                    }
                }
                String value = props.getProperty("msExchArchiveDatabaseLink");
                if (value != null && !value.equals("")) {
                    Properties localArcProps = new Properties();
                    // The value "0" means automatic selection and is audited with that label
                    // instead.
                    if (value.equals("0")) {
                        value = rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
                    }
                    localArcProps.put("ATTRIB_LDAP_NAME", "msExchArchiveDatabaseLink");
                    localArcProps.put("ATTRIB_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.create_archive_mailbox.text.archive_database"));
                    localArcProps.put("ATTRIB_VALUE", value);
                    propList.add(localArcProps);
                }
                value = props.getProperty("msExchArchiveAddress");
                if (value != null && !value.equals("")) {
                    Properties remoteArcProps = new Properties();
                    remoteArcProps.put("ATTRIB_LDAP_NAME", "msExchArchiveAddress");
                    remoteArcProps.put("ATTRIB_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.create_archive_mailbox.text.archive_domain"));
                    remoteArcProps.put("ATTRIB_VALUE", value);
                    propList.add(remoteArcProps);
                }
                value = props.getProperty("homeMDB");
                if (value != null && !value.equals("")) {
                    Properties homeMDBProps = new Properties();
                    if (value.equals("0")) {
                        value = rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
                    }
                    homeMDBProps.put("ATTRIB_LDAP_NAME", "homeMDB");
                    homeMDBProps.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.mail_box_store"));
                    homeMDBProps.put("ATTRIB_VALUE", value);
                    propList.add(homeMDBProps);
                }
                if (toAudit != null) {
                    Properties propToAud = new Properties();
                    propToAud.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
                    propToAud.put("ATTRIB_VALUE", toAudit.getProperty("TEMPLATE_NAME"));
                    propList.add(propToAud);
                    if(toAudit.getProperty("ORCHESTRATION_TEMPLATE_NAME") != null) {
                        propToAud = new Properties();
                        propToAud.put("ATTRIB_LDAP_NAME", rb.getString("admp.auto.mgmt_profile.orchestration_template"));
                        propToAud.put("ATTRIB_VALUE", toAudit.getProperty("ORCHESTRATION_TEMPLATE_NAME"));
                        propList.add(propToAud);
                    }
                }
                if(!lyncAuditPropList.isEmpty()){
		           propList.addAll(lyncAuditPropList);
                }
				if(props.get("msExchUMMailBoxPolicy") != null){
					Properties umPolicyDetails = (Properties)props.get("msExchUMMailBoxPolicy");
					Properties umPolicyProps = new Properties();
					umPolicyProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_um_mailbox_policy_settings"));
					umPolicyProps.put("ATTRIB_VALUE", umPolicyDetails.toString());
					propList.add(umPolicyProps);
				}
				if(props.get("msExchMailboxTemplateLink") != null){
					String retentionPolicy = props.getProperty("msExchMailboxTemplateLink");
					Properties retentionPolicyProps = new Properties();
					retentionPolicyProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_retention_policy"));
					retentionPolicyProps.put("ATTRIB_VALUE", retentionPolicy);
					propList.add(retentionPolicyProps);
				}
				if(props.get("msExchMailboxRecipientTemplate") != null){
					String managedMBPolicy = props.getProperty("msExchMailboxRecipientTemplate");
					Properties managedPolicyProps = new Properties();
					managedPolicyProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.exch_policy.text.managedfoldermailbox_policy"));
					managedPolicyProps.put("ATTRIB_VALUE", managedMBPolicy );
					propList.add(managedPolicyProps);
				}
                if(props.get("customScriptDetails") != null){
                    Properties customScriptDetails = (Properties)props.get("customScriptDetails");
                    Properties customScriptProp = new Properties();
                    customScriptProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.custom_script"));
                    customScriptProp.put("ATTRIB_VALUE", customScriptDetails.get("SCRIPT_COMMAND_MASKED"));
                    propList.add(customScriptProp);
                }
                // logonHours is converted to hex for display, and an accountExpires change adds
                // its own action id.
                try {
                    int propListSize = propList.size();
                    for (int i = 0; i < propListSize; i++) {
                        Hashtable curProp = propList.get(i);
                        if (curProp.get("ATTRIB_LDAP_NAME").equals("logonHours")) {
                            curProp.put("ATTRIB_VALUE", FcLogonHours.bytesToHex((ArrayList) curProp.get("ATTRIB_VALUE")));
                        } else if (curProp.get("ATTRIB_LDAP_NAME").equals("accountExpires")) {
                            actionIdList.add(DelegationUtil.ACCOUNT_EXPIRES_USER_ACTION_ID.toString());
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
				if(mailToNoMail){
					Properties prop = new Properties();
					
					prop.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text.modify_user"));
					prop.put("ATTRIB_VALUE", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_disable_mail_user"));
					propList.add(prop);
				}else if(mailboxToNoMail){
					Properties prop = new Properties();
					prop.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text.modify_user"));
					prop.put("ATTRIB_VALUE", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.disable_mailbox"));
					propList.add(prop);
				}else if(noMailToMail){
					Properties prop = new Properties();
					prop.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text.modify_user"));
					prop.put("ATTRIB_VALUE", rb.getString("admp.mgmt.fc_layout_title.text_mail_enabled"));
					propList.add(prop);
				}else if(noMailtoMailbox){
					Properties prop = new Properties();
					prop.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text.modify_user"));
					prop.put("ATTRIB_VALUE", rb.getString("admp.mgmt.fc_layout_title.text_mailbox_enabled"));
					propList.add(prop);
				}
                // Single-user status is the status message, then the disable-policy text and its
                // details, then each creation message; error code "0" is left out (see the comment
                // below).
                String status = "";
                if(!isBulkMgmt){
                    status = nativeStatusProps.getProperty("STATUS_MESSAGE") != null ? nativeStatusProps.getProperty("STATUS_MESSAGE"):"";
                    if(disablePolicyMessage.length()>0){
                        status += (" "+disablePolicyMessage);
				// exchange and lync mailbox disabled
				if(!disablePolicyStatusMap.isEmpty()){
					ArrayList disablePolicyDetails = new ArrayList();
					CommonUtil.getAttributeModified(disablePolicyStatusMap, disablePolicyDetails, rb);
					propList.addAll(disablePolicyDetails);
				}
                    }
               		if(nativeStatusProps.get("CREATION_MESSAGE")==null){
                		nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
               		}
                	ArrayList creationMsg = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
                	if(creationMsg != null && !creationMsg.isEmpty())
					{
						for(int i=0;i<creationMsg.size();i++)
						{
							Hashtable creationMessage=(Hashtable) creationMsg.get(i);
							// error code is left out of the status when it is 0
							String errorCode = (String) creationMessage.get("ERROR_CODE");
							if(errorCode!=null && !errorCode.equalsIgnoreCase("0")){
								status= status+ rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code")+" - "+errorCode+" : ";
							}
							status=status+rb.getString((String) creationMessage.get("ERROR_MESSAGE"));
							if (creationMessage.get("NATIVE_ERROR_MESSAGE") != null) {
								status = status+creationMessage.get("NATIVE_ERROR_MESSAGE");
							}
						}
				}
            }else{
                // Bulk status is the CREATION_MESSAGE string, or STATUS_MESSAGE when that is null,
                // with HTML quote entities and line breaks turned into plain text.
                status = (String)nativeStatusProps.get("CREATION_MESSAGE");
		if(status ==null){
                    status = (String)nativeStatusProps.get("STATUS_MESSAGE");
            }
				status = status.replaceAll("&quot;","\"");
				status = status.replaceAll("<br/>","\r");
				if(isWorkflowExcution && isBulkMgmt && disablePolicyMessage.length()>0){
					status += (" "+disablePolicyMessage);
					if(!disablePolicyStatusMap.isEmpty()){
                      				ArrayList disablePolicyDetails = new ArrayList();
		                      	CommonUtil.getAttributeModified(disablePolicyStatusMap, disablePolicyDetails, rb);
			                  propList.addAll(disablePolicyDetails);
			              }
				}	
	    // Any rusMessage text is appended before the status is written back as CREATION_MESSAGE.
	    if(rusMessage.trim().length() >0){
		status += (" "+rusMessage);
	    }
            nativeStatusProps.setProperty("CREATION_MESSAGE", status);
            }        
            // A note about delayed tasks is added to the audit text only.
            if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                    status += rb.getString("admp.mgmt.delayed_task.audit_msg");
            }
            TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString(task),samAccountName,domainName,propList, fcNativeProperties.getModifyList(),
                    fcNativeProperties.getWinNTAttributeList(), fcNativeProperties.getTsList(), null, status, object_id, auditDataObj,rb);
            audit_info.put("error_msg", status);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            if (authToken != null && !authToken.isEmpty()) {
                AuthTokenUtil.fillAuthtokenAuditDetails(shownAuthToken, rb.getString("admp.auth_token.text.scope_modify_user"), moduleUsed, nativeStatusProps.getProperty("CREATION_STATUS"), hostId, domainName);
            }
            // The audit object is stored only after the status and auth-token details have been
            // filled in.
            CommonUtil.getPersistence(new boolean[0]).update(auditDataObj);
	     addDelayedTask(object_id,reportId);
            TechAuditAPI.getInstance().auditLogs(loginId,auditLogProps, status,"Single User Modification ",rb);
                    // Only successful or warning single-user runs start orchestration. The manager
                    // DN comes from the user data, or else from the client data.
                    if (!isBulkMgmt) {
                        if (nativeStatusProps.getProperty("CREATION_STATUS") != null && !nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE")) {
                            Integer userObjectId = 1;
                            String manager = "";
                            FcLayoutField field;
                            if (userData.get(FcExecuteActionConstants.USER_MODIFICATION_MANAGER_FIELD_ID) != null) {
                                field = userData.get(FcExecuteActionConstants.USER_MODIFICATION_MANAGER_FIELD_ID);
                            } else {
                                field = fromClientData.get(FcExecuteActionConstants.USER_MODIFICATION_MANAGER_FIELD_ID);
                            }
                            if (field != null) {
                                FcManager fcManager = (FcManager) field.getIComponent();
                                manager = (fcManager.getDn() != null) ? fcManager.getDn() : "";
                            }
                            viewId = -1l;
                            String ouName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
                            ArrayList<String> objectOUList = new ArrayList<String>();
                            objectOUList.add(ouName);
							// The orchestration module itself does not start a further
							// orchestration run.
							if(moduleUsed != "admp.common.text.orchestration")		{						
								TriggerPostOrchestration triggerPostOrchestration = new TriggerPostOrchestration(audit_id, object_id, objectOUList, manager, userObjectId, ouName,actionIdList);
								triggerPostOrchestration.start();
							}
                        }

                    }
                if(isWorkflowExcution()){
                   NotificationMacro macro =(NotificationMacro)NotificationTemplateHandler.macroMap.get(wfRequestId);
                   if( macro !=null && AutomationUtil.isNotifyEnabledAutomation((Long)macro.getIds().get("automationId"))){
                       if(auditDataObject!=null)
                       {auditDataObject.merge(auditDataObj);}
                       else{
                           auditDataObject=auditDataObj;}
                   }
                }
		 // With save-password on, the password is always stored. Otherwise it is stored only for
		 // bulk layout runs and workflow types 0 and 1, and cleared for all others.
		 boolean savePassword =PasswordUtil.getSavePasswordValue();
		 if(savePassword)
		{
		FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexId,password);
		}
		else{
        if (isBulkLayoutMgmt || workFlowType.longValue() == 0 || workFlowType.longValue() == 1) {
        FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexId,password);
        } else{
        FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexId,null);
        }
        }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return audit_id;
    }

    /**
     * Checks errors keyed by domain, DN, search filter, sAMAccountName and each group, in that
     * order. Domain or DN errors return at once with their severity. Filter or sAMAccountName
     * errors return only when SEVERE; otherwise they join the group errors, and any collected
     * error makes the result WARNING, else SUCCESS.
     */
    public Properties getSingleUserErrorMessage(NativeError statusObject){

        String statusMessage =rb.getString("admp.reports.common.status_msg.successfully_updated");
        String errStatusMessage =rb.getString("admp.mgmt.common.statmsg.updated_with_errors");
        Properties statusProps = new Properties();
        ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
        ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
        String errorSeverity = null;
        if(statusObject.getErrorMessage(domainName,rb) != null){
            errorList = statusObject.getErrorList(domainName);
            errorSeverity = statusObject.getSeverityLevel(domainName);
            if(errorSeverity != null){
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE",errorList);
            statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");

            return statusProps;

        }
        if(statusObject.getErrorMessage(distinguishedName,rb) != null){
            errorList = statusObject.getErrorList(distinguishedName);
            errorSeverity = statusObject.getSeverityLevel(distinguishedName);
            if(errorSeverity != null){
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE",errorList);
            statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");

            return statusProps;

        }

        if(statusObject.getErrorMessage(searchString,rb)!=null){
            errorList = statusObject.getErrorList(searchString);
            errorSeverity = statusObject.getSeverityLevel(searchString);
            if(errorSeverity!= null && errorSeverity.equals("SEVERE")){
                statusProps.setProperty("CREATION_STATUS",errorSeverity);
                statusProps.put("CREATION_MESSAGE",errorList);
                statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                return statusProps;
            }
            else{
                if(!errorList.isEmpty()){
                    for(Hashtable hashtable: errorList){
                        messageList.add(hashtable);
                    }
                }
            }

        }
        if(!searchString.equals(samAccountName)){
            if(statusObject.getErrorMessage(samAccountName,rb)!=null){
                errorList = statusObject.getErrorList(samAccountName);
                errorSeverity = statusObject.getSeverityLevel(samAccountName);
                if(errorSeverity!= null && errorSeverity.equals("SEVERE")){
                    statusProps.setProperty("CREATION_STATUS",errorSeverity);
                    statusProps.put("CREATION_MESSAGE",errorList);
                    statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                    statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                    return statusProps;
                }
                else{
                    if(!errorList.isEmpty()){
                        for(Hashtable hashtable: errorList){
                            messageList.add(hashtable);
                        }
                    }
                }

            }

        }
        for(Object object: groupList){
            if(statusObject.getErrorMessage(object,rb)!=null){
                errorList = statusObject.getErrorList(object);
                if(!errorList.isEmpty()){
                    for(Hashtable hashtable: errorList){
                        // A group's native error gets the group's name from its DN appended in
                        // brackets, so the message shows which group failed.
                        if(hashtable.get("NATIVE_ERROR_MESSAGE") != null){
                            String nativeError = (String)hashtable.get("NATIVE_ERROR_MESSAGE");
                            String groupDisplayName = StrUtil.getNameFromDN(object.toString());
                            nativeError = nativeError + " [" + groupDisplayName + "]";
                            hashtable.put("NATIVE_ERROR_MESSAGE", nativeError);
                        }
                        messageList.add(hashtable);
                    }
                }
            }
        }
         // The delayed-task note is kept under BG_TASK_MSG whatever the outcome.
         String delayedTaskMsg = getSuccessMsgString();
         statusProps.setProperty("BG_TASK_MSG",delayedTaskMsg);
        if(messageList.size() > 0 ){
            statusProps.setProperty("CREATION_STATUS","WARNING");
            statusProps.setProperty("STATUS_MESSAGE",errStatusMessage);
            statusProps.put("CREATION_MESSAGE",messageList);
            statusProps.setProperty("CREATION_IMAGE","/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
            return statusProps;
        }
        else{
            statusProps.setProperty("CREATION_STATUS","SUCCESS");
            statusProps.setProperty("STATUS_MESSAGE",statusMessage);
            statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
            return statusProps;
        }

    }

// For Office 365
public String executeO365NativeProps(Properties props,String o365TenantId,String userObjectID,AdventNetResourceBundle rb){
        // Runs each requested Office 365 change on its own and joins the formatted errors; an
        // empty string means every step succeeded. An exception stops the remaining steps but
        // keeps the errors collected so far.
        Hashtable resultData = new Hashtable();
        String errorMessage = "";
    try {
        if (props.get("o365Object") != null) {
            // execute API command for O365 attribute
            mgmtLog.log(Level.INFO, "Started modifying O365 attribute for the user "+ userObjectID);
            String result = O365RestAPIExecutor.updateM365User(o365TenantId, userObjectID, (JSONObject) props.get("o365Object"));
            if(result != null && result.length()>0) {
                try {
                    JSONObject response = new JSONObject(result);
                    // A response with IS_ERROR true has its MESSAGE key translated and added; a
                    // response that cannot be parsed is only printed.
                    if((boolean) response.get("IS_ERROR")) {
                        String attrib = rb.getString("admp.mgmt.o365.error.action_m365_attribute");
                        String error =rb.getString((String) response.get("MESSAGE"));
                        errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            mgmtLog.log(Level.INFO, "Completed modifying O365 attribute for the user "+ userObjectID);
        }

        if (props.get("passwordStatus") != null) {
            mgmtLog.log(Level.INFO, "Started modifying O365 forceChangePasswordNextSignIn attribute for the user "+ userObjectID);
            // execute API command for toggle i.e User must change password at next sign in
            String result = O365RestAPIExecutor.updateM365User(o365TenantId, userObjectID, (JSONObject) props.get("passwordStatus"));
            if(result != null && result.length()>0) {
                try {
                    JSONObject response = new JSONObject(result);
                    if((boolean) response.get("IS_ERROR")) {
                        String attrib = rb.getString("admp.mgmt.o365.error.action_m365_attribute");
                        String error =rb.getString((String) response.get("MESSAGE"));
                        errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            mgmtLog.log(Level.INFO, "Completed modifying O365 forceChangePasswordNextSignIn attribute for the user "+ userObjectID);
        }

        if (props.get("o365GroupObject") != null) {
            mgmtLog.log(Level.INFO, "Started modifying O365 groups for the user "+ userObjectID);
            JSONObject object = (JSONObject)props.get("o365GroupObject");
            JSONArray addGroupArray = (JSONArray)object.get("addGroup");
            JSONArray removeGroupArray = (JSONArray)object.get("removeGroup");
            ArrayList<String>addGroupList = new ArrayList<String>();
            ArrayList<String>removeGroupList = new ArrayList<String>();
            for(int i=0;i<addGroupArray.length();i++){
                addGroupList.add((String)addGroupArray.get(i));
            }
            for(int i=0;i<removeGroupArray.length();i++){
                removeGroupList.add((String)removeGroupArray.get(i));
            }

            // add user to O365 groups
            String response = O365RestAPIExecutor.addUserToO365SecurityGroups(o365TenantId, userObjectID, addGroupList, rb);
            // Adds and removals are sent separately, and each non-empty response is reported as
            // its own error.
            if(response != null && !response.isEmpty()){
                String attrib = rb.getString("admp.mgmt.o365.error.action_m365_attribute");
                errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, response);
            }
            // remove user from O365 groups
            response = O365RestAPIExecutor.removeUserToO365SecurityGroups(o365TenantId, userObjectID, removeGroupList, rb);
            if(response != null && !response.isEmpty()){
                String attrib = rb.getString("admp.mgmt.o365.error.action_m365_attribute");
                errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, response);
            }
            mgmtLog.log(Level.INFO, "Completed modifying O365 groups for the user "+ userObjectID);
        }

        if (props.get("licenseList") != null) {
            mgmtLog.log(Level.INFO, "Started modifying O365license for the user "+ userObjectID);
            // add O365 license
            String message = O365RestAPIExecutor.addM365License(userObjectID,o365TenantId,(ArrayList)props.get("licenseList"),distinguishedName,domainName);
            // Anything other than the success key counts as a license error.
            if(!message.equals("o365.mgmt.common.success")){
                String attrib = rb.getString("admp.mgmt.o365.error.action_m365_license");
                String error =rb.getString(message);
                errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
            }
            mgmtLog.log(Level.INFO, "Completed modifying O365 license for the user "+ userObjectID);
        }
        if (props.get("o365RoleObject") != null) {
            mgmtLog.log(Level.INFO, "Started modifying O365 Roles for the user "+ userObjectID);
            // add/remove user to O365 roles
                JSONObject object = (JSONObject)props.get("o365RoleObject");
                JSONArray addRoleArray = (JSONArray)object.get("addRole");
                JSONArray removeRoleArray =(JSONArray)object.get("removeRole");
                ArrayList<String>addRoleList = new ArrayList<String>();
                ArrayList<String>removeRoleList = new ArrayList<String>();
                for(int i=0;i<addRoleArray.length();i++){
                    addRoleList.add((String)addRoleArray.get(i));
                }
                for(int i=0;i<removeRoleArray.length();i++){
                    removeRoleList.add((String)removeRoleArray.get(i));
                }
                // Errors from adding and removing roles are joined with nothing between them and
                // reported together.
                resultData = O365RestAPIExecutor.addRoleMember(userObjectID,o365TenantId,addRoleList);
                // A failure in adding and one in removing roles together give a single roles error
                // entry.
                String error ="";
                if((boolean)resultData.get("IS_ERROR")){
                    error =rb.getString((String)resultData.get("ERROR_MESSAGE"));
                }
                resultData = O365RestAPIExecutor.removeRoleMember(userObjectID,o365TenantId,removeRoleList);
                if((boolean)resultData.get("IS_ERROR")){
                    error += rb.getString((String)resultData.get("ERROR_MESSAGE"));
                }
                if(!error.isEmpty()){
                    String attrib = rb.getString("admp.mgmt.o365.error.action_m365_roles");
                    errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                }
            mgmtLog.log(Level.INFO, "Completed modifying O365 Roles for the user "+ userObjectID);
            }
           if(props.get("mfaStatus")!=null){
            String message ="";
            String mfaStatus =(String)props.get("mfaStatus");
               mgmtLog.log(Level.INFO, "Started modifying O365 mfa for the user "+ userObjectID);
               if(mfaStatus.equalsIgnoreCase("true")) {
                   message = O365RestAPIExecutor.updatePerUserMFAState(o365TenantId, userObjectID, Boolean.TRUE, rb);
               }
               else if(mfaStatus.equalsIgnoreCase("false")){
                   message = O365RestAPIExecutor.updatePerUserMFAState(o365TenantId, userObjectID, Boolean.FALSE, rb);
               }

               // The MFA result is compared with the translated success text, not with the key.
               if(!message.equals(rb.getString("o365.mgmt.common.success"))){
                   String attrib = rb.getString("admp.mgmt.o365.error.action_m365_mfa");
                   errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, message);
               }
               mgmtLog.log(Level.INFO, "Completed modifying O365 mfa for the user "+ userObjectID);
           }

        if (props.get("exchangeGroupScript") != null) {
            mgmtLog.log(Level.INFO, "Started modifying O365 exchange groups for the user "+ userObjectID);
            //Exchange Online - add groups
            resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand((String) props.get("exchangeGroupScript") , o365TenantId, new String[]{}, null);
            // The Exchange Online group script runs as given; only its IS_ERROR result is checked.
            if ((boolean) resultData.get("IS_ERROR")) {
                String attrib = rb.getString("admp.mgmt.o365.error.action_exchange_online_groups");
                String error = rb.getString((String) resultData.get("ERROR_MESSAGE"));
                errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
            }

        }
        if((props.get("protocolScript")!=null)||(props.get("setUserScript")!=null)||(props.get("archiveScript")!=null)||(props.get("setMailboxScript")!=null)
        || (props.get("o365ProxyAddressScript") != null )){
            // The mailbox check asks Exchange Online for the user; a returned UserPrincipalName
            // means a mailbox exists, and the mailbox scripts run only then.
            String checkMailboxScript = "Get-Mailbox -Identity \""+userObjectID+"\";";
            Hashtable mbData;
            String isO365MailboxEnabled = isO365ExchangeUser;
            if(!isO365MailboxEnabled.equals("true")) {
                //Exchange Online - mailbox info
                mbData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(checkMailboxScript, o365TenantId, new String[]{"UserPrincipalName"}, null);
                if ((boolean)mbData.get("IS_ERROR")) {
                    String attrib = rb.getString("admp.mgmt.o365.error.action_exchange_online");
                    String error = rb.getString((String) mbData.get("ERROR_MESSAGE"));
                    errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                    mgmtLog.log(Level.INFO, "Error getting Exchange onine mailbox details for user: " + userObjectID + " Error: " + mbData.get("ERROR_MESSAGE"));
                }else {
                    Properties resultProps = (Properties) mbData.get("RESULT_DATA");
                    if (resultProps.containsKey("UserPrincipalName")) {
                        isO365MailboxEnabled = "true";
                    }
                }
            }
                if(isO365MailboxEnabled.equals("true")) {
                    mgmtLog.log(Level.INFO, "Started modifying O365 Exchange online props for the user "+ userObjectID);
                    // The set-mailbox and proxy-address scripts are joined into one command and
                    // run in a single call.
                    if ((props.get("setMailboxScript") != null) || (props.get("o365ProxyAddressScript") != null)) {
                        String exchScript ="";
                        if(props.get("setMailboxScript") != null) {
                            exchScript += props.get("setMailboxScript");
                        }
                        if(props.get("o365ProxyAddressScript") != null){
                            exchScript += props.get("o365ProxyAddressScript");
                        }
                        resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand(exchScript, o365TenantId, new String[]{}, null);
                        //check error
                        if((boolean)resultData.get("IS_ERROR")){
                            String attrib = rb.getString("admp.mgmt.o365.error.action_exchange_online");
                            String error =rb.getString((String)resultData.get("ERROR_MESSAGE"));
                            errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                        }
                    }
                    // Archive, user, and protocol scripts run as separate calls, each reporting
                    // under its own action label.
                    if(props.get("archiveScript")!=null){
                        resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand((String)props.get("archiveScript"),o365TenantId,new String[]{},null);
                        //check error
                        if((boolean)resultData.get("IS_ERROR")){
                            String attrib = rb.getString("admp.mgmt.o365.error.action_mailbox_archive");
                            String error =rb.getString((String)resultData.get("ERROR_MESSAGE"));
                            if(!error.toLowerCase().contains("already has an archive")|| !error.toLowerCase().contains("multiple archives per recipient")) {
                                errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                            }
                        }
                    }
                    if(props.get("setUserScript")!=null){
                        resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand((String)props.get("setUserScript"),o365TenantId,new String[]{},null);
                        //check error
                        if((boolean)resultData.get("IS_ERROR")){
                            String  attrib = rb.getString("admp.mgmt.o365.error.action_remote_powershell");
                            String error =rb.getString((String)resultData.get("ERROR_MESSAGE"));
                            errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                        }
                    }
                    if(props.get("protocolScript")!=null){
                        resultData = O365ExchOnlineCMDExecutor.executeExchOnlineCommand((String)props.get("protocolScript"),o365TenantId,new String[]{},null);
                        //check error
                        if((boolean)resultData.get("IS_ERROR")){
                            String attrib = rb.getString("admp.mgmt.o365.error.action_exchange_protocol");
                            String error =rb.getString((String)resultData.get("ERROR_MESSAGE"));
                            errorMessage += MessageFormat.format(rb.getString("admp.mgmt.o365.error.action_and_error"), attrib, error);
                        }
                    }
                    mgmtLog.log(Level.INFO, "Completed modifying O365 Exchange online props for the user "+ userObjectID);
                }
        }

        if(props.get("o365UserPhoto") != null){
            mgmtLog.log(Level.INFO, "Started modifying O365 thumbnailPhoto attribute for the user "+userObjectID);
            // update or remove the O365 user photo
            JSONObject o365UserPhoto = (JSONObject) (props.get("o365UserPhoto"));
            // An empty photo object does nothing. isRemovePhoto true deletes the photo, and
            // otherwise imageFilePath is uploaded.
            if (!o365UserPhoto.isEmpty()) {
                String errorMsg = "";
                if (o365UserPhoto.has("isRemovePhoto") && (boolean) o365UserPhoto.get("isRemovePhoto")) {
                    errorMsg = O365RestAPIExecutor.deleteM365UserPhoto(o365TenantId, userObjectID);
                } else if (o365UserPhoto.has("imageFilePath")) {
                    errorMsg = O365RestAPIExecutor.updateM365UserPhoto(o365TenantId, userObjectID, (String) o365UserPhoto.get("imageFilePath"));
                }
                if(!errorMsg.isEmpty()){
                    errorMessage +=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exchange_photo"), errorMsg);
                }
                mgmtLog.log(Level.INFO, "Completed modifying O365 thumbnailPhoto for the user "+ userObjectID);
            }
        }
    }catch(Exception ex){
        ex.printStackTrace();
    }
    mgmtLog.log(Level.INFO,"Modify M365 user error message: "+errorMessage);
    return errorMessage;
}

	/**
	 * Each error's message key is translated and wrapped in the errorKey pattern, then appended to
	 * the CREATION_MESSAGE list (single-user format); the status becomes WARNING once the list is
	 * non-empty.
	 */
	public void setSingleUserErrorMessage(NativeError errHdlr, String errorKey, String searchKey)
	{
		ArrayList messageList = new ArrayList();
		ArrayList errorList = new ArrayList();

		if ( errHdlr.getErrorMessage(searchKey, rb) != null )
		{
			messageList = (ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
			if( messageList == null ){
				messageList = new ArrayList();
			}

			errorList = errHdlr.getErrorList(searchKey);
			for(Hashtable hashtable : (List<Hashtable>)errorList) {
					String message = rb.getString((String)hashtable.get("ERROR_MESSAGE"));
					message = MessageFormat.format(rb.getString(errorKey), new Object[] { message });
					hashtable.put("ERROR_MESSAGE", message);
					messageList.add(hashtable);
			}		

			nativeStatusProps.put("CREATION_MESSAGE", messageList);
			
			if(messageList.size() > 0)
				nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");	
			nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
		}
	}	

	/**
	 * Bulk counterpart: each wrapped message is appended to the CREATION_MESSAGE string after a
	 * space; the status itself is not changed.
	 */
	public void setBulkUserErrorMessage(NativeError errHdlr, String errorKey, String searchKey)
	{
		ArrayList messageList = new ArrayList();
		ArrayList errorList = new ArrayList();

		if ( errHdlr.getErrorMessage(searchKey, rb) != null )
		{
			errorList = errHdlr.getErrorList(searchKey);

			for(Hashtable hashtable : (List<Hashtable>)errorList) {
					String message = rb.getString((String)hashtable.get("ERROR_MESSAGE"));
					message = MessageFormat.format(rb.getString(errorKey), new Object[] { message });
					nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + message);
			}
			nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
		}

	}

	/**
	 * String-based counterpart of getSingleUserErrorMessage. It checks domain, then name, then
	 * search filter (only the first that has an error), then sAMAccountName when it differs from
	 * the name, then each group. Error codes collect in ERROR_CODE, and success text includes the
	 * delayed-task note.
	 */
	public Properties getBulkUserErrorMessage(NativeError statusObject)
	{
		String statusMessage = rb.getString("admp.ad_mgmt.modify_user.successfully_updated__user");
		Properties statusProps = new Properties();
		StringBuilder messageBuilder = new StringBuilder();
		StringBuilder errCodeBuilder = new StringBuilder();
		String message = null;
		String errorSeverity = null;

		// A domain-level error is returned at once with its own severity.
		if (statusObject.getErrorMessage(domainName, rb) != null)
		{
			message = statusObject.getErrorMessage(domainName, rb);
			errorSeverity = statusObject.getSeverityLevel(domainName);
			errCodeBuilder.append(getErrorCodes(domainName, statusObject));
			if ( errorSeverity != null )
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
			statusProps.put("CREATION_MESSAGE",message);
			statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
			return statusProps;
		}
		else if (statusObject.getErrorMessage(fullName, rb) != null)		   
		{
			message = statusObject.getErrorMessage(fullName, rb);
			errorSeverity = statusObject.getSeverityLevel(fullName);
			errCodeBuilder.append(getErrorCodes(fullName, statusObject));
			if (errorSeverity != null && errorSeverity.equals("SEVERE"))
			{
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
				statusProps.setProperty("CREATION_MESSAGE", message);
				statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
				return statusProps;
			}
			else
			{
				messageBuilder.append(message);
			}
		}
		else if (statusObject.getErrorMessage(searchString, rb) != null)
		{
			if (statusObject.getErrorMessage(searchString, rb) != null)
			{
				message = statusObject.getErrorMessage(searchString, rb);
				errorSeverity = statusObject.getSeverityLevel(searchString);
				errCodeBuilder.append(getErrorCodes(searchString, statusObject));
				if (errorSeverity != null && errorSeverity.equals("SEVERE"))
				{
					statusProps.setProperty("CREATION_STATUS", errorSeverity);
					statusProps.setProperty("CREATION_MESSAGE", message);
					statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
					statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
					statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
					return statusProps;
				}
				else
				{
					messageBuilder.append(message);
				}				
			}
		}
		// The sAMAccountName is checked only when it differs from the name, so the same error is
		// not read twice.
		if (!fullName.equals(samAccountName)) //If selected attribute is different from the actual sAMAccountName
		{
			if (statusObject.getErrorMessage(samAccountName, rb) != null)		   
			{
				message = statusObject.getErrorMessage(samAccountName, rb);
				errorSeverity = statusObject.getSeverityLevel(samAccountName);
				errCodeBuilder.append(getErrorCodes(samAccountName, statusObject));
				if (errorSeverity != null && errorSeverity.equals("SEVERE"))
				{
					statusProps.setProperty("CREATION_STATUS", errorSeverity);
					statusProps.setProperty("CREATION_MESSAGE", message);
					statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
					statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
					statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
					return statusProps;
				}
				else
				{
					messageBuilder.append(message);
				}
			}							
		}
		Iterator it = groupList.iterator();
        while (it.hasNext())
        {
			Object dnGrp  = it.next();
			if (statusObject.getErrorMessage(dnGrp, rb) != null)
			{
				messageBuilder.append(statusObject.getErrorMessage(dnGrp, rb));
			}
			// Error codes are gathered for every group, even those without a message.
			errCodeBuilder.append(getErrorCodes(dnGrp, statusObject));
		}

		if (messageBuilder.length() > 0)
		{
			statusProps.setProperty("CREATION_STATUS", "WARNING");
			statusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.common.statmsg.updated_with_errors"));
			statusProps.setProperty("CREATION_MESSAGE", messageBuilder.toString());
			statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
			statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
		}
		else
		{
			String delayedTaskMsg =getSuccessMsgString();
			statusMessage=statusMessage+delayedTaskMsg;
			statusProps.setProperty("CREATION_STATUS", "SUCCESS");
			statusProps.setProperty("CREATION_MESSAGE", statusMessage);
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
			statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
		}
		
		return statusProps;
	}

	/**
	 * Always false for this listener, whatever isBulkMgmt holds.
	 */
	@Override
	public boolean getIsBulkMgmt() {
		return false;
	}

	@Override
	public Properties getNativeStatusProps() {
		return null;
	}

	/**
	 * Appends one message to the CREATION_MESSAGE list and shows the alert image; it expects the
	 * list form used in single-user mode.
	 */
	@Override
	public void setSingleUserErrorMessage(String errorMessage)
	{
		ArrayList messageList = new ArrayList();
		
		messageList = (ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
		if( messageList == null ){
			messageList = new ArrayList();
		}

		Hashtable errorHash = new Hashtable();
		errorHash.put("ERROR_MESSAGE",errorMessage);
		messageList.add(errorHash);
		nativeStatusProps.put("CREATION_MESSAGE", messageList);
		nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");

	}

	/**
	 * With OU delegation on and outside workflow mode, the delegation helper decides for the
	 * modify-single-user action. Otherwise the user passes when the DN ends with any authorized OU
	 * (ignoring case), and an empty list or null DN passes.
	 */
	@Override
	public boolean isAuthorizedObject()
	{
		boolean isAuthorizedObject=false;
		if ((Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) && isWorkFlowMode == false)
		{
			return HelpdeskUtil.isAuthorizedObject(distinguishedName,domainName, DelegationUtil.MODIFY_SINGLE_USER_ACTION_ID,authObject,false);
		}
		else if ( authorizedOUList == null || authorizedOUList.size() == 0 || distinguishedName == null )
		{
			isAuthorizedObject = true;
		}
		else
		{
			for(int i=0;i<authorizedOUList.size();i++)
			{
				String dn = ((String)authorizedOUList.get(i)).toLowerCase();
				String s = distinguishedName.toLowerCase();
				if(s.endsWith(dn))
				{
					isAuthorizedObject = true;
				}
			}
		}
		return isAuthorizedObject;
	}

	/**
	 * Removes the form's Lync names from attribList and rebuilds selectedLyncAttributes with their
	 * PowerShell names, using the parallel arrays. lyncTelephonyType expands to the three
	 * telephony switches; IsPINSet is removed without being added.
	 */
	@Override
	public void removeLyncAttributes(ArrayList attribList){
    	selectedLyncAttributes= new ArrayList();
    	attribList.remove("IsPINSet");
    	for(int i=0;i<productLyncLdapNames.length;i++){
    		if(attribList.remove(productLyncLdapNames[i])){
    			if(productLyncLdapNames[i].equalsIgnoreCase("lyncTelephonyType"))	{
    				selectedLyncAttributes.add("EnterpriseVoiceEnabled");
    				selectedLyncAttributes.add("RemoteCallControlTelephonyEnabled");
    				selectedLyncAttributes.add("AudioVideoDisabled");
    			}
    			else{
    			selectedLyncAttributes.add(lyncPowershellAttributeNames[i]);
    			}
    		}
    	}
    }

	/**
	* Applies a change of the user's Exchange state (mail user / mailbox / none).
	* @param exchangeServerDetails
	* @param props
	* @return the error message, empty when nothing failed
	*/
	private String updateExchProperties(Properties exchangeServerDetails,Properties props){
		// Performs the recipient conversion selected in modifyUser and returns a translated error
		// with a troubleshooting link, or an empty string. Any exception is swallowed and the text
		// gathered so far is returned.
		String errorMsg="";
			try{

            // Deleting a mail user or disabling a mailbox needs Exchange server details; without
            // them a fixed error is returned without calling Exchange.
            if(mailToNoMail){ //Delete mail user
            	if(exchangeServerDetails != null && !exchangeServerDetails.isEmpty()){
            		String exchUserErr=ADHandler.deleteMailUser(domainName,loginId,getGuid(),exchangeServerDetails,distinguishedName);
					if(exchUserErr.trim().length()>0){
					    errorMsg=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.no.mail.to.mail.error"),new Object[] {rb.getString(exchUserErr)});
					    errorMsg+=rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
					}
            	}else{
            		mgmtLog.log(Level.INFO,"exchangeServerDetails is null or empty: "+exchangeServerDetails);
            		errorMsg=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.no.mail.to.mail.error"),new Object[] {rb.getString("admp.mgmt.user_mgmt.cre_single_group.statmsg.cannot_delete_legacy_mail_user")});
            	}
		        	
				
            }else if(noMailToMail){ //Create mail enabled user
                // The new alias and target address fall back to the AD values. If either is still
                // missing, nothing is created and only a log entry is written.
                String mailAlias=props.get("mailAlias")!=null?props.getProperty("mailAlias"):mailNickname;
                String targetAddress=props.get("targetAddress")!=null?props.getProperty("targetAddress"):existingTargetAddress;
                if(mailAlias !=null && targetAddress !=null){
                String exchUserErr=ADHandler.createMailEnabled2007 (domainName,
														               loginId,
														               distinguishedName,
														             mailAlias,
														             targetAddress,
														             exchangeServerDetails);
                	if(exchUserErr.trim().length()>0){
					    errorMsg=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.mail_enabled"),new Object[] { rb.getString(exchUserErr)});
					    errorMsg+=rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
					}
                }else{
                	mgmtLog.log(Level.INFO,"Cannot create mail enabled user.either mailAlias or targetAddress is null");
					mgmtLog.log(Level.INFO,"modified mailAlias- ",props.get("mailAlias"));
					mgmtLog.log(Level.INFO,"modified targetAddress- ",props.get("targetAddress"));
					mgmtLog.log(Level.INFO,"AD mailAlias- ",mailNickname);
					mgmtLog.log(Level.INFO,"AD targetAddress- ",existingTargetAddress);
				}
            }else if (mailboxToNoMail){ //Disable mailbox
            	if(exchangeServerDetails != null && !exchangeServerDetails.isEmpty()){
            		String exchUserErr=ADHandler.disableMailBox(domainName,loginId,getGuid(),exchangeServerDetails,distinguishedName);
					// The successfully-disabled message key comes back as a non-empty string but
					// is not an error.
					if(exchUserErr.trim().length()>0 && !exchUserErr.equals("admp.mgmt.user_mgmt.disable_del_mailbox.statmsg_successfully_disabled_mailbox")){
					    errorMsg=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.no.mail.to.mailbox.error"),new Object[] {rb.getString(exchUserErr)});
					    errorMsg+=rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
					}
            	}else{
            		mgmtLog.log(Level.INFO,"exchangeServerDetails is null or empty: "+exchangeServerDetails);
            		errorMsg=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.no.mail.to.mailbox.error"),new Object[] {rb.getString("admp.mgmt.user_mgmt.cre_single_group.statmsg.cannot_delete_legacy_mailbox_user")});
            	} 			
            }else if(noMailtoMailbox){ //create mailbox enabled user
                // A new mailbox needs an alias and a database, each taken from the form or else
                // from AD.
                String mailAlias=props.get("mailAlias")!=null?props.getProperty("mailAlias"):mailNickname;
                String mailBoxStore=props.get("homeMDB")!=null?props.getProperty("homeMDB"):mailboxDatabase;
                if(mailAlias !=null && mailBoxStore !=null){
            	 ArrayList mbrRights=new ArrayList();
                 String exchUserErr=ADHandler.createMailBox2007(domainName,
    										                    loginId.longValue(),
    										                    distinguishedName,
    										                    mailAlias,
    										                    mailBoxStore,
    										                    exchangeServerDetails,
    										                    mbrRights);
	               if(exchUserErr.trim().length()>0){
	    					  errorMsg=MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.mailbox_enabled"),new Object[] { rb.getString(exchUserErr)});
					    errorMsg+=rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
				}
               }else{
               	mgmtLog.log(Level.INFO,"Cannot create mailbox enabled user.either mailAlias or mailboxdatabase is null");
				mgmtLog.log(Level.INFO,"modified mailAlias- ",props.get("mailAlias"));
				mgmtLog.log(Level.INFO,"modified mailboxDatabase- ",props.get("mailboxDatabase"));
				mgmtLog.log(Level.INFO,"AD mailAlias- ",mailNickname);
				mgmtLog.log(Level.INFO,"AD mailboxDatabase- ",mailboxDatabase);
			}            
            }           
			}catch(Exception ex){
			}
		
		return errorMsg;
	}

    /**
     * This class runs a new thread to trigger Orchestration for User Modification report and also to run a sync.
     */
    private class TriggerPostOrchestration extends Thread
    {
    	/**
    	 * Values copied from modifyUser at construction. The thread also reads the listener's
    	 * fields (domain, sAMAccountName, GUID, password, report id), so they must not change for
    	 * another user while it runs.
    	 */
    	private final Long audit_id, object_id;
    	private final ArrayList<String> objectOUList;
    	private final String manager;
    	private final Integer userObjectId;
    	private final String ouName;
    	private final ArrayList<String> roleActionIds;
    	
    	public TriggerPostOrchestration(Long audit_id, Long object_id, ArrayList<String> objectOUList, String manager, Integer userObjectId, String ouName, ArrayList<String> roleActionIds)
    	{
    		this.audit_id = audit_id;
    		this.object_id = object_id;
    		this.objectOUList = objectOUList;
    		this.manager = manager;
    		this.userObjectId = userObjectId;
    		this.ouName = ouName;
    		this.roleActionIds = roleActionIds;
    	}

    	/**
    	 * Waits for a user sync, including manager attributes when a manager is set, then starts
    	 * orchestration for this audit entry and sends the single-user modification notification.
    	 */
    	@Override
    	public void run()
    	{
    		sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: " + reportId + " :: 1013");

        	if (manager == null || manager.isEmpty())
        	{
                ADSyncUtil.runSyncAndWaitForCompletion(domainName, "USER_REPORTS", StrUtil.getList(ADSyncConstants.USER_SYNC_ATTR));
        	}
        	else
        	{
                ADSyncUtil.runSyncAndWaitForCompletion(domainName, "USER_REPORTS", StrUtil.getList(ADSyncConstants.USER_SYNC_WITH_MANAGER_ATTR));
        	}
            
            // Orchestration gets the user's GUID mapped to its OU, and the manager and password
            // keyed by sAMAccountName; empty values are left out.
            Properties userProps = new Properties();
            userProps.put("samAccountName", samAccountName);
            LinkedHashMap<String, String> guidOUnameMap = new LinkedHashMap<String, String>();
            guidOUnameMap.put(guid, ouName);

            Hashtable nameVsDetails = new Hashtable();
            Hashtable<String, String> managerAndPwd = new Hashtable<String, String>();
            if (manager != null && !manager.equals(""))
            {
            	managerAndPwd.put("manager", manager);
            }
            if (password != null && !password.equals(""))
            {
            	managerAndPwd.put("password", password);
            }
            if (samAccountName != null && !samAccountName.equals(""))
            {
            	nameVsDetails.put(samAccountName, managerAndPwd);
            }
            
            OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(new ArrayList(Collections.singletonList(audit_id)), new ArrayList(Collections.singletonList(object_id)),
                    guidOUnameMap, Integer.valueOf(1), nameVsDetails,
                    loginId, reportId, roleActionIds, domainName, rb);
            orchestrationTrigger.start();
            
            //Triggering notification
            triggerNotifiation(audit_id, object_id, samAccountName, manager, password, userObjectId, ReportsUtil.SINGLE_USER_MODIFICATION_REPORT_ID, domainName, rb, objectOUList, null, null, roleActionIds);
    	}
    }

	/**
	 * Read by modifyUser before Office 365 changes; false skips the delegated-tenant check.
	 */
	public boolean getIsDelegationCheckNeeded() {
		return isDelegationCheckNeeded;
	}

	public void setDelegationCheckNeeded(boolean delegationCheckNeeded) {
		isDelegationCheckNeeded = delegationCheckNeeded;
	}
}

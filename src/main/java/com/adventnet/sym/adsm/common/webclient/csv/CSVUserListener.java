/*
 * Applies CSV rows to existing directory user objects and reports each row's outcome to the
 * browser and the audit trail. A caller runs init to load the rows and settings, then modifyUser,
 * which reads the form and delegation data and starts either the inner Action thread or a
 * CSVPermissionListener task; controlUI then blocks the request thread until isCompleted is set.
 * Action.run feeds each row to modifyObject, which builds an LDAP filter, resolves and authorizes
 * the object, writes attributes through ADHandler and runs follow-up actions. Results pass through
 * addRow and updateUI into the shared writer out, or into updateList while it is unavailable.
 */
package com.adventnet.sym.adsm.common.webclient.csv;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerTaskManager;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.layout.gapps.ADGAppsSyncThread;
import com.adventnet.sym.adsm.common.webclient.usermanagement.AddUserListener;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;

import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Drives a CSV bulk-modify job for user objects. The row loop runs on a background Action thread,
 * or through CSVPermissionListener for report 8006. Results are streamed to the browser through
 * the inherited PrintWriter. Subclasses for computers, contacts, groups and OUs reuse the flow,
 * and Action picks the object type from the runtime class.
 */
public class CSVUserListener extends AddUserListener {

	/**
	 * Read by the worker thread between rows, so it is volatile. Setting it stops further rows but
	 * does not interrupt the one in progress.
	 */
	protected volatile boolean stop = false;

	/**
	 * Set by modifyUser from the session's auth object, as the action-specific map when OU
	 * delegation is on and the plain domain-to-OU map otherwise. modifyObject reads the entry for
	 * the current domain: its key set when delegation is on, or the entry itself as an ArrayList
	 * of OUs when it is off.
	 */
	protected Hashtable authorizedDomainOUHash = null;

	/**
	 * Columns the technician ticked for writing. When null, removeUnAuthorizedProps and
	 * checkRemovePropsSelected leave their input untouched and checkSelected returns false for
	 * every name, so all follow-up actions that depend on a selected column are skipped.
	 */
	protected String[] validSelected = null;

	/**
	 * Columns used to find each object. Each one becomes an AND clause of the search filter, and
	 * canUpdate refuses to write any of them. When null, modifyObject matches on keyLdapName and
	 * keyLdapValue instead.
	 */
	protected String[] validSelectedValues = null;

	/**
	 * Turned on by modifyObject as soon as any row carries a password column and not turned off
	 * again in this class. After the loop, Action.run uses it to decide whether the layout is
	 * copied to a temp table before passwords are cleared.
	 */
	protected boolean csvHasPwd = false;

	private Long[] ids = null;

	/**
	 * Script lines held back while the writer is missing, in error, or the job is already
	 * complete. updateOutList drains it and resetCount replaces it with a fresh list.
	 */
	protected ArrayList updateList = new ArrayList();
	/**
	 * Built lazily by getObjectMessage from getMessages, so it holds the bundle texts present at
	 * the first call.
	 */
	private Properties messageProp = null;
	/**
	 * Resource bundle for every status text, audit label and error message. It must be assigned
	 * before getMessages or modifyObject runs, since both call it directly.
	 */
	public AdventNetResourceBundle rb;

	/**
	 * Domain name mapped to the action ids the technician holds. ClientUtil.checkAuthorization
	 * reads it for column checks when OU delegation does not apply, and modifyObject reads it for
	 * the create-OU right during a move.
	 */
	protected Hashtable domainVsIds = new Hashtable();

	/**
	 * Report 8006 sends modifyUser down the CSVPermissionListener path. Otherwise the id is turned
	 * into an action id by ClientUtil.getActionId for delegation lookups and is passed to audit,
	 * notification and orchestration.
	 */
	protected Integer reportId;
	/**
	 * Rows reported since the last resetCount. updateUI sends the full script line only while this
	 * is at most 25, and sends the running count every time.
	 */
	protected int updatedCount = 0;
	/**
	 * A non-null value means the job came from a request. Action.run then uses it to read the
	 * workflow type and to tag the audit, and triggerNotification passes it on.
	 */
	protected Long requestId;

	protected boolean IsInherited = true;
	protected boolean RemoveExisting = false;
	protected boolean ApplyInherit = false;

	/**
	 * Captured from the HTTP session in modifyUser and handed to the CSVPermissionListener task
	 * for report 8006.
	 */
	protected String sessionId = null;

	/**
	 * Loaded at the start of Action.run. When non-empty, modifyObject records each written mail
	 * value in emailVsGuidMap for the sync that runs after the loop.
	 */
	protected Hashtable GSuiteDetails = null; 
	/**
	 * Accumulates new mail values and their object GUIDs across all rows of the job. After the
	 * loop, Action.run passes it to ADGAppsSyncThread if it holds any entry.
	 */
	Hashtable<String,String> emailVsGuidMap = new Hashtable<String,String>();

	protected ArrayList authorizedMaskList = new ArrayList();
	/**
	 * Empty for a plain CSV import. The workflow and orchestration label strings switch off
	 * delegation checks in removeUnAuthorizedProps, change how OU lists are chosen, and select the
	 * module name and the orchestration trigger in Action.run.
	 */
	protected String mode = "";

	/**
	 * Attribute list given to init. Action.run passes it to triggerNotification as the view
	 * columns.
	 */
	ArrayList resultAttributeList = null;
	/**
	 * Status of the most recently finished row, set by modifyObject after addRow and read through
	 * getStatusProp.
	 */
	private Properties statusProp;
	/**
	 * Optional extra audit values from setToAudit. Template names found in it are appended to the
	 * audit row, and its modify_by value picks the webhook wording of the no-changes message.
	 */
	private Properties toAudit;

	/**
	 * Only replaced by init when a non-null id is given, so an earlier value survives a later init
	 * call without one.
	 */
	protected Long reqTaskId = null;

	/**
	 * Stays -1 until Action.run has processed all rows and stores the audit id through setAuditId.
	 */
	protected Long auditId = -1L;
	
	public void setAuditId(Long auditId) {
		this.auditId = auditId;
	}

	public Long getAuditId() {
		return auditId;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * modifyObject looks up custom attribute details through the handler returned here, so an
	 * override changes where those details come from.
	 */
	public AddUserHandler returnHandler() {
		AddUserHandler handler = AddUserHandler.getInstance();
		return handler;
	}

	public CSVUserListener(Long loginId) {
		this.loginId = loginId;
	}

	/**
	 * The given domainVsIds replaces the empty default table, so passing null leaves authorization
	 * lookups without a table. userCreationGroupList may be replaced later by init.
	 */
	public CSVUserListener(Long loginId, Long[] ids, Hashtable domainVsIds,
			ArrayList userCreationGroupList) {
		this.loginId = loginId;
		this.ids = ids;
		this.domainVsIds = domainVsIds;
		this.userCreationGroupList = userCreationGroupList;
	}

	/**
	 * Shorter init forms delegate with null for the request id, attribute list and request task
	 * id.
	 */
	public void init(Integer reportId, Long userCreationID, String domainName,
			ArrayList<Hashtable> userDetailsList, String keyLdapName) {
		init(reportId, userCreationID, domainName, userDetailsList,
				keyLdapName, null, null);
	}

	public void init(Integer reportId, Long userCreationID, String domainName,
			ArrayList<Hashtable> userDetailsList, String keyLdapName,
			ArrayList attribList) {
		init(reportId, userCreationID, domainName, userDetailsList,
				keyLdapName, null, attribList);
	}

	public void init(Integer reportId, Long userCreationID, String domainName,
			ArrayList<Hashtable> userDetailsList, String keyLdapName,
			Long requestId, ArrayList attribList) {
		init(reportId, userCreationID, domainName, userDetailsList,
				keyLdapName, requestId, attribList, null);
	}

	/**
	 * The user-creation group list is reloaded for the domain's DEFAULT_NAMING_CONTEXT, replacing
	 * any list given to the constructor. If that lookup throws, the trace is printed and the
	 * earlier list is kept.
	 */
	public void init(Integer reportId, Long userCreationID, String domainName,
			ArrayList<Hashtable> userDetailsList, String keyLdapName,
			Long requestId, ArrayList attribList, Long reqTaskId) {
		this.userCreationID = userCreationID;
		this.reportId = reportId;
		this.domainName = domainName;
		this.userDetailsList = userDetailsList;
		this.keyLdapName = keyLdapName;
		this.requestId = requestId;
		this.resultAttributeList = attribList;
		if (reqTaskId != null) {
			this.reqTaskId = reqTaskId;
		}
		try {
			Properties p = HDTDomainHandler.getConfiguredValues(domainName,
					loginId);
			String defaultNamingContext = p
					.getProperty("DEFAULT_NAMING_CONTEXT");
			userCreationGroupList = UserMgmtUtil.getGroupList(loginId,
					defaultNamingContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The only init form that sets keyLdapValue. modifyObject rewrites keyLdapValue from a row
	 * only when it is already non-null, so key matching without match columns depends on this
	 * call.
	 */
	public void init(Integer reportId, Long userCreationID, String domainName,
			ArrayList<Hashtable> userDetailsList, String keyLdapName,
			Long requestId, ArrayList attribList, String keyLdapValue,
			Long reqTaskId) {
		this.keyLdapValue = keyLdapValue;
		init(reportId, userCreationID, domainName, userDetailsList,
				keyLdapName, requestId, attribList, reqTaskId);
	}

	/**
	 * Two parallel arrays that getObjectMessage pairs by position, so keys and messages must keep
	 * the same length and order. The query string entry is an unclosed filter prefix, the same one
	 * modifyObject builds on.
	 */
	protected String[][] getMessages() {
		String[] messageKeys = { "heading", "query.string", "message.body",
				"message.match.criteria", "message.error_occured",
				"error.no.object", "link.sample" };
		String[] messages = {
				rb
						.getString("client.csv.CSVUserListener.modify_users_using_CSV")
				,
				"(&(objectClass=user)(objectCategory=user)",
				rb
						.getString("client.csv.CSVUserListener.you_can_modify_users_by_importing_data_from_csv_files")
				,

				rb
						.getString("client.csv.CSVUserListener.match_criteria_for_users_in_AD"),
				rb
						.getString("client.csv.CSVUserListener.show_the_error_occured_users_only"),
				rb
						.getString("client.csv.CSVUserListener.please_select_the_user"),
				"/help/csv-import-management/active-directory-modify-users-csv.html" };

		String[][] mess = { messageKeys, messages };
		return mess;

	}

	/**
	 * The Properties cache is filled once on the first call. A key that getMessages does not
	 * define returns null.
	 */
	public String getObjectMessage(String key) {
		if (messageProp == null) {
			messageProp = new Properties();
			String[][] mess = getMessages();

			for (int i = 0; i < mess[0].length; i++) {
				messageProp.put(mess[0][i], mess[1][i]);
			}
		}

		return messageProp.getProperty(key);

	}

	/**
	 * A sAMAccountName with a value returns at once. Otherwise the last non-null distinguishedName
	 * or name value seen wins. For example, rows [name=John Doe, distinguishedName=CN=John
	 * Doe,OU=Sales] give the DN, and "" comes back when none of these is present.
	 */
	public String getObjectName(ArrayList valuesList) {
		String attribValue = "";
		for (int i = 0; i < valuesList.size(); i++) {
			Hashtable hash = (Hashtable) valuesList.get(i);
			String attribName = (String) hash.get("ATTRIB_LDAP_NAME");
			if (attribName.equalsIgnoreCase("sAMAccountName")
					&& hash.get("ATTRIB_VALUE") != null) {
				attribValue = (String) hash.get("ATTRIB_VALUE");
				return attribValue;
			} else if ((attribName.equalsIgnoreCase("distinguishedName") || attribName
					.equalsIgnoreCase("name"))
					&& hash.get("ATTRIB_VALUE") != null)
				attribValue = (String) hash.get("ATTRIB_VALUE");
		}
		return attribValue;
	}

	/**
	 * Takes the first distinguishedName entry and returns its value as stored, which may be null.
	 * When the row has no such column, "" is returned, which modifyObject reads as a need for a
	 * directory lookup.
	 */
	protected String getObjectDN(ArrayList valuesList) {
		String attribValue = "";
		for (int i = 0; i < valuesList.size(); i++) {
			Hashtable hash = (Hashtable) valuesList.get(i);
			String attribName = (String) hash.get("ATTRIB_LDAP_NAME");
			if (attribName.equalsIgnoreCase("distinguishedName")) {
				attribValue = (String) hash.get("ATTRIB_VALUE");
				break;
			}
		}
		return attribValue;
	}

	/**
	 * One ACE carrying the delete mask is built for the everyone trustee list. The operation
	 * ("add" or "delete") is passed through to ADHandler.delegateTemplate. modifyObject calls this
	 * with the user's own DN.
	 */
	public void updatePreventDeletion(String ouDN, String operation)
			throws Exception {
		ArrayList everyOneTrusteeList = new ArrayList();
		everyOneTrusteeList.add("S-1-1-0");
		ArrayList aceList = new ArrayList();

		Hashtable aceHash = new Hashtable();
		// ACCESS_MASK for preventDeletion  
		// 0000 0000 0000 0001 0000 0000 0100 0000
		aceHash.put("ACCESS_MASK", 65600L);
		aceHash.put("PERMISSION_STRING", "Delete,Delete Subtree");
		aceHash.put("INHERIT_TYPE_FLAG", new Long(0));
		aceHash.put("ACE_TYPE", 1L);
		aceHash.put("ACE_ID", new Long(1));
		aceHash.put("operation", operation);
		aceList.add(aceHash);
		ADHandler.delegateTemplate(this.domainName, this.loginId, aceList,
				everyOneTrusteeList, ouDN);
	}

	/**
	 * Always adds the "Delete all child" ACE for the same trustee list. modifyObject calls it on
	 * the user's container, and only when that container is not the default naming context.
	 */
	public void updateParent(String ouDN) throws Exception {
		ArrayList everyOneTrusteeList = new ArrayList();
		everyOneTrusteeList.add("S-1-1-0");
		ArrayList aceList = new ArrayList();

		Hashtable aceHash = new Hashtable();
		// Delete all child
		// 0000 0000 0000 0000 0000 0000 0000 0010
		aceHash.put("ACCESS_MASK", 2L);
		aceHash.put("PERMISSION_STRING", "Delete all child");
		aceHash.put("INHERIT_TYPE_FLAG", new Long(0));
		aceHash.put("ACE_TYPE", 1L);
		aceHash.put("ACE_ID", new Long(1));
		aceHash.put("operation", "add");
		aceList.add(aceHash);
		ADHandler.delegateTemplate(this.domainName, this.loginId, aceList,
				everyOneTrusteeList, ouDN);
	}

	/**
	 * Entry point from the web request. The session must hold ADMP_AUTH_OBJECT, because its OU
	 * maps are read here and modifyObject uses it for delegation lookups. stop and isCompleted are
	 * reset before the work starts, so stop() and controlUI() do not see the previous job as
	 * finished.
	 */
	public void modifyUser(HttpServletRequest request) {
		HttpSession session = request.getSession();
		String hostId = request.getRemoteHost();
		authObject = (ADMPAuthObject) session
				.getAttribute("ADMP_AUTH_OBJECT");

		this.validSelected = request.getParameterValues("validSelected");
		this.validSelectedValues = request
				.getParameterValues("validSelectedValues");
		// A checkbox counts as ticked only when its value is "on". A missing parameter or any
		// other value clears the flag, so each request sets both options afresh.
		String appendFlagStr = request.getParameter("appendvaluesfromCSV");
		if (appendFlagStr != null
				&& appendFlagStr
						.equalsIgnoreCase("on")) {
			this.isAppendMultiValue = true;
		} else {
			this.isAppendMultiValue = false;

		}
		String csvEmptyFlagStr = request.getParameter("removeADValueCSVEmpty");
		if (csvEmptyFlagStr != null
				&& csvEmptyFlagStr
						.equalsIgnoreCase("on")) {
			this.isClearEmptyValue = true;
		} else {
			this.isClearEmptyValue = false;

		}
		// With delegation on, the OU map is taken for the action that reportId maps to. If the
		// auth object has no action map, authorizedDomainOUHash keeps whatever value it had
		// before.
		Boolean isOUDelegationEnabled = Boolean
				.parseBoolean(ADSMPersUtil
						.getSyMParameter("OU_BASED_DELEGATION"));
		if (isOUDelegationEnabled) {
			Hashtable actionDomainOUsMap = authObject.getActionDomainOUsMap();
			if (actionDomainOUsMap != null) {
				authorizedDomainOUHash = (Hashtable) actionDomainOUsMap
						.get(ClientUtil.getActionId(reportId));
			}
		} else {
			authorizedDomainOUHash = authObject.getDomainOUsMap();
		}

		this.sessionId = session.getId();
		// Report 8006 hands the whole job to CSVPermissionListener, which receives this listener,
		// the writer and the request. The task runs under FileServerTaskManager keyed by a new
		// report generation id instead of on an Action thread.
		if (reportId.intValue() == 8006) {
			boolean isLicenseExceeded = CommonUtil
					.isLicenseExceeded("userMgmt");
			this.stop = false;
			isCompleted = false;
			errorMessage = "";
			Long generationID = ReportHandler.addReportGenerationDetails(
					reportId, "", loginId);
			CSVPermissionListener task = new CSVPermissionListener(this,
					loginId, domainName, userCreationID,
					reportId, sessionId, requestId, rb, generationID,
					userDetailsList, resultAttributeList,
					isLicenseExceeded, request, out);// server task
			FileServerTaskManager.getInstance().addTask(task, generationID);
		} else {
			// The Action constructor copies the object id and type onto this listener before the
			// thread starts.
			Action action = new Action(this, hostId);
			this.stop = false;
			isCompleted = false;
			errorMessage = "";
			action.start();
		}
	}

	/**
	 * Programmatic start without a request. The OU map, selected columns and advanced options must
	 * already be set through the setters, and hostId is the inherited value. Unlike the request
	 * form, errorMessage is not cleared here.
	 */
	public void modifyUser() {
		Action action = new Action(this, hostId);
		this.stop = false;
		isCompleted = false;
		action.start();
	}

	public void setAuthorizedDomainOUHash(Hashtable authorizedDomainOUHash) {
		this.authorizedDomainOUHash = authorizedDomainOUHash;
	}

	public void setValidSelected(String[] validSelected) {
		this.validSelected = validSelected;
	}

	public String[] getValidSelected() {
		return this.validSelected;
	}

	public void setValidSelectedValues(String[] validSelectedValues) {
		this.validSelectedValues = validSelectedValues;
	}

	public String[] getValidSelectedValues() {
		return this.validSelectedValues;
	}

	public String getKeyLdapName() {
		return this.keyLdapName;
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case, so null or "on" both
	 * give false here.
	 */
	public void setAdvancedOptions(String isAppendValue, String isClearValue) {
		this.isAppendMultiValue = Boolean.parseBoolean(isAppendValue);
		this.isClearEmptyValue = Boolean.parseBoolean(isClearValue);
	}

	/**
	 * Sets the stop flag, then polls every 100 ms until Action.run marks completion. Because
	 * completion is set only after the loop, the AD sync, the G Suite sync and the password
	 * cleanup, this waits for those steps too. An interrupted sleep is printed and the wait goes
	 * on.
	 */
	@Override
	public void stop() {
		this.stop = true;
		while (!isCompleted()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs once after all rows and refreshes the domain's cached data for the User type only.
	 */
	protected void performADSync() {
		DomainHandler.updateDomainDatas(domainName, loginId,
				new String[] { "User" }, false);
	}

	// Converts a GUID such as 7ea0b5e7-34a0-46d6-ba99-ef487e477bd3 (braces
	// are stripped) into the escaped byte form used in LDAP search filters.
	// Returns an empty string when the format is not valid.
	public static String convertGuidToHexDecimal(String guid) {
		// remove braces("{" ,"}")
		guid = guid.replaceAll("[{}]+", "");
		// hypen count
		int hypencount = guid.length() - guid.replaceAll("-", "").length();
		// split the guid
		String[] parts = guid.split("-");
		// Exactly four hyphens and five groups are required. Anything else returns "", which
		// yields an "(objectGUID=)" clause in the filter.
		if (hypencount == 4 && parts.length == 5) {
			// j walks the output buffer. Tracing the GUID in the comment above, the first three
			// groups become "e7b5a07e", "a034" and "d646", while the last two groups are appended
			// unchanged.
			int j = 0;
			char[] part1 = parts[0].toCharArray();
			char[] part2 = parts[1].toCharArray();
			char[] part3 = parts[2].toCharArray();
			char[] ans1;
			char[] result;
			String ans = "";
			ans = guidConversion(part1);
			ans += guidConversion(part2);
			ans += guidConversion(part3);
			ans += parts[3];
			ans += parts[4];
			ans1 = ans.toCharArray();
			// Each pair of hex digits is written with a leading backslash, e.g. "b5e7" as "\b5\e7".
			result = new char[0x30];
			// With 32 hex digits the loop writes 16 pairs of three characters, which fills the
			// 48-character buffer exactly. The example GUID gives
			// \e7\b5\a0\7e\a0\34\d6\46\ba\99\ef\48\7e\47\7b\d3.
			for (int i = 0; i + 1 < ans1.length; i += 2) {
				result[j++] = '\\';
				result[j++] = ans1[i];
				result[j++] = ans1[i + 1];
			}
			return String.valueOf(result);
		}
		return "";
	}

	// Reverses the byte order of a hex string part
	private static String guidConversion(char[] part) {
		// The input must have an even length, because each step reads the pair ending at index i.
		// For example, "7ea0b5e7" becomes "e7b5a07e", and "34a0" becomes "a034".
		int j = 0;
		char[] result = new char[part.length];
		for (int i = part.length - 1; i >= 0; i -= 2) {
			result[j++] = part[i - 1];
			result[j++] = part[i];

		}
		return String.valueOf(result);
	}
	/**
	 * Splits each value on semicolons that are not preceded by a backslash, then turns "\;" back
	 * into ";". Empty pieces and duplicates are dropped while first-seen order is kept. For
	 * example, ["a;b\;c;;a"] becomes ["a", "b;c"]. Null entries are skipped. Any exception is
	 * logged and the list built so far is returned.
	 */
	protected ArrayList splitMultiValues(ArrayList valuesList){
		ArrayList splitList = new ArrayList();
	try {
			if(valuesList != null && !valuesList.isEmpty()){
				Iterator<String> itr = valuesList.iterator();
				while(itr.hasNext()){
					String multiValue = itr.next();
					if(multiValue == null){
						continue;
					}
					// The negative lookbehind splits on ";" only when the character before it is
					// not a backslash, so "b\;c" stays a single piece until the replace below.
					String[] valueArr = multiValue.split("(?<!\\\\);");
					for (String value : valueArr) {
					if ((value == null) || (value.isEmpty())) {
							continue;
						}

						value = value.replace("\\;", ";");
						if (!splitList.contains(value)) {
							splitList.add(value);
							}
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return splitList;
	}

	// Looks up the objects matching the search string; shared by the CSV
	// management classes
	protected ArrayList getObjectProps(Properties domainDetails,
			String defaultNamingContext, ArrayList userAttributeList,
			String searchString) {
		return getObjectProps(domainDetails, defaultNamingContext,
				userAttributeList, searchString, null);
	}

	/**
	 * With OU-based delegation on, a non-zero action and a mode other than orchestration, each
	 * delegated OU is searched in map order. The first OU that returns any result wins, and later
	 * OUs are not searched. Otherwise the whole naming context is searched without the listener.
	 * The result is null when the search throws.
	 */
	protected ArrayList getObjectProps(Properties domainDetails,
			String defaultNamingContext, ArrayList userAttributeList,
			String searchString, Long actionId) {

		ArrayList userPropList = null;
		try {
			HashMap ouAndExcludeMap = null;
			// A caller that passes no action id gets the report's action, so searches for
			// automation requests use the id modifyObject supplies instead.
			if (actionId == null) {
				actionId = ClientUtil.getActionId(reportId);
			}
			ArrayList ouList = new ArrayList();
			Boolean isOUDelegationEnabled = Boolean
					.parseBoolean(ADSMPersUtil
							.getSyMParameter("OU_BASED_DELEGATION"));
			if (isOUDelegationEnabled && actionId.longValue() != 0L
					&& mode != "admp.common.text.orchestration") {
				ouAndExcludeMap = HelpdeskUtil
						.getDelegatedOUAndExcludeMapForAction(domainName,
								actionId, authObject);
				if(ouAndExcludeMap != null ){
					ouList = new ArrayList(ouAndExcludeMap.keySet());
				}
			}
			if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
				// Return-data mode is switched on in the parent before any listener-driven search
				// and is not switched back in this method.
				super.setReturnData(true);
				for (int i = 0; i < ouList.size(); i++) {
					String ouDN = (String) ouList.get(i);
					if (ouAndExcludeMap != null) {
						// The exclude-child flag comes from the OU's value in the delegation map.
						// It must be set on the listener before the search that uses it.
						super.setIsExcludeChildOU((Boolean)ouAndExcludeMap.get(ouDN));
						userPropList = ADHandler.GetObjectsWithListener(
								domainDetails, ouDN, userAttributeList,
								searchString, this);
						if (userPropList != null && userPropList.size() > 0) {
							break;
						}
					}
				}
			} else {
				// The non-delegated path searches the full naming context and does not touch the
				// listener's exclude flag.
				userPropList = ADHandler.getObjectsWithOutListener(
						domainDetails, defaultNamingContext, userAttributeList,
						searchString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return userPropList;
	}

	/**
	 * Applies one CSV row to one directory object and records the outcome. The steps are: build
	 * the LDAP filter, split custom attributes into customList, resolve the object when a
	 * directory lookup is needed, check authorization, and write the standard and custom
	 * attributes. Then come the follow-up actions (folders, prevent deletion, rename, archive,
	 * move, disable policy, send-as). Finally the status row, audit and UI update are produced.
	 * Per-object results go back through audit_info for the caller.
	 */
	protected void modifyObject(String defaultNamingContext,
			Hashtable hashtable, Hashtable customAttributesList,
			boolean isLicenseExceeded, Hashtable audit_info,
			DataObject auditDataObj, Long requestMode) throws Exception {
		// The row's index ties it to its custom attribute entry and to the row shown in the UI.
		Long userIndex = (Long) hashtable.get("USER_INDEX");

		ArrayList<Hashtable> valuesList = (ArrayList) hashtable.get("USER_VALUES");
		ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> customList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> modifyList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> tsList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> winNTAttributeList = new ArrayList<Hashtable>();
		ArrayList<String> groupList = new ArrayList<String>();
		Properties props = new Properties();
		Properties removeProps = new Properties();
		HashMap disablePolicyStatusMap = new HashMap();
		String disablePolicyMessage = "";
		ArrayList newProxyAddressList = new ArrayList();
		ArrayList exsitingProxy = new ArrayList();
		// Read before getProperties rewrites the row, so the audit can later show the user's own
		// accountExpires text instead of the stored number.
		String userAccountExpiryValue = getUserAccountExpiryValue(valuesList);
		// The opening "(&" is closed by the ")" appended after the key clauses. For example, a key
		// of sAMAccountName=jdoe gives
		// (&(objectClass=user)(objectCategory=user)(sAMAccountName=jdoe)).
		String searchString = "(&(objectClass=user)(objectCategory=user)";

		// Set only when sAMAccountName is a match column. Otherwise it is filled later from the
		// generated account name, for macro expansion in paths.
		String samName = "";
		// When match columns were chosen, every selected non-multi-valued column becomes an AND
		// clause. This loop also notes whether the CSV carries a password and captures any new
		// proxyAddresses. Both are needed later regardless of matching.
		if (this.validSelectedValues != null) {
			for (int i = 0; i < valuesList.size(); i++) {
				Hashtable prop = (Hashtable) valuesList.get(i);
				for (int k = 0; k < this.validSelectedValues.length; k++) {
					String attributeName = (String) prop
							.get("ATTRIB_LDAP_NAME");
					if (attributeName.equalsIgnoreCase("password")) {
						csvHasPwd = true;
					}
					if (attributeName.equalsIgnoreCase("proxyAddresses")) {
						Object attribVal = prop.get("ATTRIB_VALUE");
						if (attribVal != null
								&& !attribVal.toString().equals(""))
							newProxyAddressList = (ArrayList) attribVal;
					}
					String index = this.validSelectedValues[k];
					if (attributeName.equals(index)) {
						Object attributeObjVal = prop.get("ATTRIB_VALUE");

						if (attributeName.equalsIgnoreCase("sAMAccountName")) {
							samName = (String) attributeObjVal;
						}

						// Columns with relational type 1 are skipped when building the filter.
						// They still count toward the password and proxy checks above.
						int relationalType = ((Integer) prop
								.get("RELATIONAL_TYPE"))
								.intValue();
						String attributeValue = "";
						if (relationalType != 1) {
							attributeValue = (String) attributeObjVal;
							Long dataType = (Long) prop
									.get("DATA_HANDLER_TYPE");
							// Values with data handler type 6 are upper-cased before matching.
							if (dataType.longValue() == 6L) {
								attributeValue = attributeValue.toUpperCase();
							}
							// A GUID column is matched on its escaped byte form. Any other value
							// is LDAP-escaped, so a value such as a*b cannot widen the match.
							if (attributeName.equalsIgnoreCase("objectGUID")) {
								attributeValue = convertGuidToHexDecimal(attributeValue);
							} else {
								attributeValue = EscapeUtil
										.escapeSpecialCharactersForLdapSearch(attributeValue);
							}
							// For example, match columns sAMAccountName and department with values
							// jdoe and Sales add (sAMAccountName=jdoe)(department=Sales) after the
							// object class clauses.
							searchString += "("
									+ attributeName
									+ "="
									+ attributeValue
									+ ")";
						}
					}

				}
			}

		} else {
			for (int i = 0; i < valuesList.size(); i++) {
				Hashtable prop = (Hashtable) valuesList.get(i);
				String attributeName = (String) prop.get("ATTRIB_LDAP_NAME");
				if (attributeName.equalsIgnoreCase("password")) {
					csvHasPwd = true;
				}
				if (attributeName.equalsIgnoreCase("proxyAddresses")) {
					Object attribVal = prop.get("ATTRIB_VALUE");
					if (attribVal != null && !attribVal.toString().equals(""))
						newProxyAddressList = (ArrayList) attribVal;
				}
				// keyLdapValue is only replaced when it was already set. If it is null, the clause
				// below is built from the null value.
				if (attributeName.equals(this.keyLdapName)
						&& this.keyLdapValue != null) {
					this.keyLdapValue = CommonUtil
							.escapeSpecialCharacters(((String) prop
									.get("ATTRIB_VALUE")));
				}
			}

			// Without match columns, the single key column set through init decides which object
			// is changed.
			searchString += "("
					+ this.keyLdapName
					+ "="
					+ EscapeUtil
							.escapeSpecialCharactersForLdapSearch(this.keyLdapValue)
					+ ")";
		}
		searchString += ")";

		System.out.println("searchString : : : : : : " + searchString);

		String objectName = "";
		// Provisional display name from the row. A directory lookup below replaces it with the
		// object's sAMAccountName.
		objectName = getObjectName(valuesList);

		Hashtable nameVsValues;
		if (!hashtable.containsKey("CUSTOM_VALUES")) {
			// customAttributesList is keyed by the row's USER_INDEX. Rows that carry their own
			// CUSTOM_VALUES bypass it.
			nameVsValues = customAttributesList.isEmpty() ? null : (Hashtable) customAttributesList.get(userIndex);

		} else {
			nameVsValues = (Hashtable) hashtable.get("CUSTOM_VALUES");
		}
		mgmtLog.log(Level.FINE,
				"Bulk User modification Custom Attributes : " + nameVsValues);
		if (nameVsValues != null) {
			Enumeration e = nameVsValues.keys();
			while (e.hasMoreElements()) {
				String attributeName = (String) e.nextElement();
				ArrayList values = (ArrayList) nameVsValues.get(attributeName);
				// The remove options are not written as attributes. They are collected into
				// removeProps and split on unescaped semicolons.
				if(attributeName.equalsIgnoreCase("removeMemberOf")){
					removeProps.put("removeMemberOf",splitMultiValues(values));
					continue;
				}
				if(attributeName.equalsIgnoreCase("removeProxyAddresses")){
					removeProps.put("removeProxyAddresses",splitMultiValues(values));
					continue;
				}
				// An empty CSV value is skipped unless "remove AD value when CSV is empty" was
				// chosen. In that case it falls through to the clearing branch below.
				if((!this.isClearEmptyValue) && ((values != null) && (values.size() == 0))){
					continue;
				}
				// Defaults for every custom attribute are data handler type 3 and one value. The
				// attribute table can raise the type to 9 and the value branches below set the
				// count.
				Hashtable customTable = new Hashtable();
				customTable.put("DATA_HANDLER_TYPE", 3L);
				customTable.put("ATTRIB_VALUE_COUNT", 1L);
				boolean isMultiValue = false;
				// Check whether the custom field exists in the attribute table
				Hashtable attribDetails = returnHandler()
						.getAttributeDetailsFromMap(
								"ATTRIB_LDAP_NAME",
								attributeName);
				// When the attribute is not in the table, the CSV name is used as it stands, the
				// value counts as single-valued and the type stays 3.
				if (attribDetails != null) {
					if(attribDetails.get("ATTRIB_LDAP_NAME")!=null){
						attributeName = (String) attribDetails
								.get("ATTRIB_LDAP_NAME");
					}
					if(attribDetails.get("RELATIONAL_TYPE")!=null){
					isMultiValue = ((Integer) attribDetails
							.get("RELATIONAL_TYPE"))
							.compareTo(Integer.valueOf(1)) == 0;
					}
					// Type 9 is kept for a null list or a non-empty one. An empty list stays type
					// 3, so clearing writes "" instead of a number.
					if((attribDetails.get("DATA_HANDLER_TYPE"))!= null && ((Long)attribDetails.get("DATA_HANDLER_TYPE")).longValue() == 9L
							&& (values == null || values.size() != 0)){
						customTable.put("DATA_HANDLER_TYPE", 9L);
					}
					
				}
				customTable.put("ATTRIB_LDAP_NAME",
						attributeName);
				// Control code 3 appends to a multi-valued attribute and 2 replaces it. Appending
				// applies only when the mapped attribute has relational type 1.
				if (this.isAppendMultiValue && isMultiValue) {
					customTable.put("DW_CONTROL_CODE", 3L);
				} else {
					customTable.put("DW_CONTROL_CODE", 2L);
				}
				// Several values are trimmed and written as a list, with the count set to the list
				// size. For example, [" a", "b "] becomes ["a", "b"] with a count of 2.
				if (values != null && values.size() > 1) {
					ArrayList<String> list = new ArrayList<String>();
					for (Object string : values) {
						list.add(string.toString().trim());
					}
					customTable.put("ATTRIB_VALUE", list);
					customTable.put(
							"ATTRIB_VALUE_COUNT",
							new Long(list.size()));
				} else if (values != null && values.size() == 1) {
					// Type 9 values are stored as longs. A value ending in a single trailing Z is
					// read as yyyyMMddHHmmss, so 20301231000000Z is converted to a file time. Any
					// other value is parsed as a number. If parsing fails, the value stays 0.
					if(attribDetails != null && attribDetails.containsKey("DATA_HANDLER_TYPE") && ((Long) attribDetails
							.get("DATA_HANDLER_TYPE"))
							.longValue() == 9L) {
						 String userValue = ((String)values.get(0)).toUpperCase();
							Long longValue = 0L;
							if (userValue!=null && userValue.contains("Z") && userValue.indexOf("Z") == userValue.length() - 1) {
							    Date date = null;
							    try {
							        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss"); // generalized time ending with Z
							        date = sdf.parse(userValue.replace("Z", ""));
							        longValue = DateTimeUtil.getFileTime(date.getTime());
							    } catch (ParseException pe) {
							        pe.printStackTrace();
							    } catch (Exception ex) {
							        ex.printStackTrace();
							    }
							} else if (userValue!=null && (!userValue.contains("Z"))) {
							    // numeric value
							    try {
							        longValue = Long.valueOf(userValue);
							    } catch (NumberFormatException pe) {
							        pe.printStackTrace();
							    }
							}
						if(longValue!=null) {
							customTable.put("ATTRIB_VALUE", longValue);
						}
					}else {
						customTable.put("ATTRIB_VALUE",
								values.get(0));
					}
				} else { // empty value removes that particular property
					// Reached for an empty list when clearing is enabled, and for a null list
					// whatever the option. Control code 1 with "" removes the attribute.
					customTable.put("ATTRIB_VALUE", "");
					customTable.put("DW_CONTROL_CODE", 1L);
				}
				customList.add(customTable);
			}
		}
		// The DN column, when present, can spare the directory lookup. It is replaced later if a
		// lookup runs or the object is renamed or moved.
		String distinguishedName = getObjectDN(valuesList);
		String fullName = "";
		ArrayList userAttributeList = null;
		boolean isRemoveAllGroups = false;
		// ouDN is an instance field read later by removeUnAuthorizedProps. It is reset here so a
		// previous row's container never leaks into this row.
		ouDN=null;
		// The primary address is looked for only among the new proxyAddresses taken from the row.
		boolean isPrimarySMTPPresent=checkPrimarySMTPAddress(newProxyAddressList);
		boolean isCSVContainsPrimarySMTPAndAppendMultivalue=isPrimarySMTPPresent && isAppendMultiValue ;
		Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil
				.getSyMParameter("OU_BASED_DELEGATION"));
		// A directory lookup is required when the row gives no DN, when group or proxy removals
		// need the current values, or when a primary SMTP address is appended. OU delegation also
		// forces the lookup so the object's container is known.
		boolean adCallNeeded = false;
		if (distinguishedName.equals("")
				|| removeProps.containsKey("removeMemberOf")
				|| removeProps.containsKey("removeProxyAddresses")
				|| isCSVContainsPrimarySMTPAndAppendMultivalue) {
			adCallNeeded = true;
		}
		// Without a lookup, the object name falls back to the name part of the DN given in the
		// row.
		if (!adCallNeeded && !isOUDelegation) {
			if (objectName.equals("")) {
				objectName = StrUtil.getNameFromDN(distinguishedName);
			}
		} else {
			// The fetched attributes cover the DN and name, the mailbox and archive fields for
			// archive creation, and, when needed, proxyAddresses, the exclusion flag and memberOf.
			userAttributeList = new ArrayList();
			userAttributeList.add("distinguishedName");
			userAttributeList.add("sAMAccountName");
			userAttributeList.add("name");
			userAttributeList.add("homeMDB");
			userAttributeList.add("msExchHomeServerName");
			userAttributeList.add("msExchArchiveDatabaseLink");
			userAttributeList.add("msExchArchiveAddress");
			// Current proxyAddresses and the policy-exclusion flag are fetched only when removals
			// need them or no new primary SMTP address is supplied.
			if(removeProps.containsKey("removeProxyAddresses") || !isPrimarySMTPPresent){
				userAttributeList.add("proxyAddresses");
				userAttributeList.add("msExchPoliciesExcluded");
			}
			if (removeProps.containsKey("removeMemberOf")) {
				if (((ArrayList) removeProps
						.get("removeMemberOf")).size() > 0) {
					String value = (String) ((ArrayList) removeProps.get("removeMemberOf")).get(0);
					// A removeMemberOf value of "true" means remove from all groups. That needs
					// the current memberOf list to filter.
					if (value.equalsIgnoreCase("true")) {
						isRemoveAllGroups = true;
						userAttributeList.add("memberOf");
					}
				}
			}
			if(isCSVContainsPrimarySMTPAndAppendMultivalue && !userAttributeList.contains("proxyAddresses")){
				userAttributeList.add("proxyAddresses");
			}
			// With request mode 1, the automation action id is passed, so getObjectProps does not
			// fall back to the report's action id.
			Properties domainDetails = ADHandler.getDomainDetails(domainName,
					loginId);
			Long actionId = null;
			// Request mode 1 uses the automation action's delegation instead of the report's.
			if (requestMode.longValue() == 1L) {
				actionId = AutomationConstants.MGMT_AUTOMATION_ACTION_ID;
			}
			userAttributeList = getObjectProps(domainDetails,
					defaultNamingContext, userAttributeList, searchString,
					actionId);
			// Only the first result fills the DN, the container and the name. When several objects
			// match, the row is marked SEVERE further down and no write is made.
			if (userAttributeList != null && userAttributeList.size() > 0) {
				Properties prop = (Properties) userAttributeList.get(0);
				distinguishedName = StrUtil.getString(prop, "distinguishedName");
				ouDN=StrUtil.getContainerDNFromDN(distinguishedName);
				objectName = StrUtil.getString(prop, "sAMAccountName");
				
				if(removeProps.containsKey("removeProxyAddresses")){
					ArrayList valueList = (ArrayList) removeProps.get("removeProxyAddresses");
					// The primary SMTP entry may be removed only when both the new list and the
					// removal list carry one.
					boolean isCSVContainsPrimarySMTPInBoth= checkPrimarySMTPAddress(newProxyAddressList) && checkPrimarySMTPAddress(valueList);
					// This narrows removeProxyAddresses in place to addresses the object actually
					// has, before macros are expanded and the write runs.
					checkAndRemovePrimaryProxyAddr(removeProps,prop,isCSVContainsPrimarySMTPInBoth);
				}
				if(prop.containsKey("proxyAddresses") && isCSVContainsPrimarySMTPAndAppendMultivalue){
					exsitingProxy =  (ArrayList) prop.get("proxyAddresses");
					if(removeProps.containsKey("removeProxyAddresses")){
						ArrayList valueList = (ArrayList) removeProps.get("removeProxyAddresses");
							// With append mode and a new primary SMTP, the existing addresses
							// minus the removals are handed on via props, so the full list can be
							// rewritten.
							exsitingProxy.removeAll(valueList);
					}
					props.put("exsitingProxyAddresses", exsitingProxy);
				}
				if(!isPrimarySMTPPresent && prop.get("msExchPoliciesExcluded") != null){
					props.put("msExchPoliciesExcluded",prop.get("msExchPoliciesExcluded"));
				}
			}
		}

		// The GUID is looked up by DN when one is known, otherwise by sAMAccountName. A null
		// result is stored as "" in audit_info.
		Properties userProps = new Properties();
		if (!distinguishedName.isEmpty()) {
			userProps.put("distinguishedName", distinguishedName);
		} else {
			userProps.put("sAMAccountName", objectName);
		}
		String userGUID = UserHandler.getUserGUID(userProps, domainName);
		audit_info.put("object_guid", ((userGUID != null) ? userGUID : ""));

		// Drops unselected columns and throws when a selected one is not authorized. This must run
		// after ouDN is known, because authorization can depend on it.
		Exception unAuthorizedException = null;
		try {
			// The exception is held back and rethrown inside the try below, so the row is still
			// audited and reported as SEVERE instead of aborting the job.
			removeUnAuthorizedProps(valuesList);
		} catch (Exception ue) {
			unAuthorizedException = ue;
		}

		// Custom attributes are removed from valuesList so getProperties does not write them a
		// second time.
		removeCustomAttribsFromProps(customList, valuesList);

		// The inherited getProperties sorts the remaining columns into the standard, modify,
		// terminal-services, WinNT and group lists. It also fills props with derived keys such as
		// userName, password and paths, which the code below reads.
		getProperties("modify", valuesList, propList, modifyList, tsList,winNTAttributeList, groupList, props, "User");

		boolean removeMemberOf = false;
		if (props.containsKey("removeMemberOf")) {
			removeMemberOf = true;
		}
		if (props.get("distinguishedName") != null) {
			distinguishedName = (String) props.getProperty("distinguishedName");
		}
		String userName = "";
		if (props.get("userName") != null) {
			userName = (String) props.getProperty("userName");
		}
		String samAccountName = "";
		if (props.get("samAccountName") != null) {
			samAccountName = props.getProperty("samAccountName");
		}
		String password = null;
		if (props.get("password") != null) {
			password = props.getProperty("password");
		}

		String manager = "";
		if (props.get("manager") != null) {
			manager = props.getProperty("manager");
		}
		String remoteHomeDir = "";
		if (props.get("remoteHomeDir") != null) {
			remoteHomeDir = (String) props
					.getProperty("remoteHomeDir");
		}
		String tsRemoteHomeDir = "";
		if (props.get("tsRemoteHomeDir") != null) {
			tsRemoteHomeDir = (String) props.getProperty("tsRemoteHomeDir");
		}
		String profilePath = "";
		if (props.get("profilePath") != null) {
			profilePath = (String) props.getProperty("profilePath");
		}
		String tsProfilePath = "";
		if (props.get("tsProfilePath") != null) {
			tsProfilePath = (String) props.getProperty("tsProfilePath");
		}
		String tsWorkingDir = "";
		if (props.get("tsWorkingDir") != null) {
			tsWorkingDir = (String) props.getProperty("tsWorkingDir");
		}
		String archiveDB = "";
		if (props.get("msExchArchiveDatabaseLink") != null) {
			archiveDB = (String) props.getProperty("msExchArchiveDatabaseLink");
		}
		String archiveDomain = "";
		if (props.get("msExchArchiveAddress") != null) {
			archiveDomain = (String) props
					.getProperty("msExchArchiveAddress");
		}

		// Home, profile and terminal-services paths may contain macros. They are expanded with the
		// CSV sAMAccountName if one was selected, otherwise with the generated one.
		samAccountName = CommonUtil.replaceSAMAccountSplChars(samAccountName);
		if (samName.isEmpty()) { // If no sAMAccountName is selected in CSV Import, then the formatValue is handled with generated sAMAccountName
			samName = samAccountName;
		}
		if (!remoteHomeDir.equals("")) {
			remoteHomeDir = FormatClientUtil.getFormatValue(domainName,
					remoteHomeDir, valuesList, samName, userName, customList);
			setFormatValue(propList, "homeDirectory", remoteHomeDir);
		}

		// The profile path is expanded even when it is empty, while the home directory paths are
		// expanded only when set. setFormatValue stores the expanded text in the matching list
		// entry.
		profilePath = FormatClientUtil.getFormatValue(domainName, profilePath,
				valuesList, samName, userName, customList);
		setFormatValue(propList, "profilePath", profilePath);

		if (!tsRemoteHomeDir.equals("")) {
			tsRemoteHomeDir = FormatClientUtil.getFormatValue(domainName,
					tsRemoteHomeDir, valuesList, samName, userName, customList);
			setFormatValue(tsList, "tsHomeDir", tsRemoteHomeDir);
		}

		tsProfilePath = FormatClientUtil.getFormatValue(domainName,
				tsProfilePath, valuesList, samName, userName, customList);
		setFormatValue(tsList, "tsProfilePath", tsProfilePath);

		tsWorkingDir = FormatClientUtil.getFormatValue(domainName, tsWorkingDir,
				valuesList, samName, userName, customList);
		setFormatValue(tsList, "tsWorkingDir", tsWorkingDir);

		// logProps collects the row's values in the shape that sendSysLogs reads. The password
		// entry is added only when the row has one.
		Hashtable logProps = new Hashtable();
		logProps.put("domainName", domainName);
		logProps.put("userName", userName);
		logProps.put("samAccountName", samAccountName);
		if (password != null) {
			logProps.put("password", password);
		}
		logProps.put("propList", propList);
		logProps.put("modifyList", modifyList);
		logProps.put("tsList", tsList);
		logProps.put("winNTAttributeList", winNTAttributeList);
		logProps.put("groupList", groupList);

		logProps.put("remoteHomeDir", remoteHomeDir);
		logProps.put("tsRemoteHomeDir", tsRemoteHomeDir);
		logProps.put(" msExchArchiveDatabaseLink", archiveDB);
		logProps.put("msExchArchiveAddress", archiveDomain);

		// The returned object id is put in audit_info, so Action.run can collect it for
		// notifications and custom actions.
		Long object_id = HDTAuditUtil.fillAuditObjDetails((Long) audit_info.get("audit_id"),
				objectName, userGUID, domainName, auditDataObj, objType);
		audit_info.put("object_id", object_id);
		audit_info.put("objectName", objectName);
		if (props.get("manager") != null) {
			audit_info.put("manager", manager);
		}

		Properties prop = new Properties();
		boolean msgSuccess = false;
		boolean hasDelayedTask = true;
		boolean isSendNotification = false;
		if (removeMemberOf) {
			removeProps.put("isClearIfEmpty", removeMemberOf);
		}

		// When the user license is exceeded, no change is attempted and the row is reported as a
		// WARNING (see the else branch).
		if (!isLicenseExceeded) {
			try {
				if (unAuthorizedException != null) {
					throw unAuthorizedException;
				}
				// Custom attributes are checked against delegation here, except for orchestration
				// jobs. An unauthorized one throws into the catch below.
				if (mode != "admp.common.text.orchestration") {
					removeUnAuthorizedProps(customList);
				}
				// Removals whose column was not selected are dropped before macros are expanded,
				// so no work is done for them.
				checkRemovePropsSelected(removeProps);
				fillProxyAddrMacroValues(removeProps, valuesList, samAccountName,
						userName, customList);
				// The flag tells the modify call that only removals are present in this row.
				if ((password == null) && (propList.size() == 0)
						&& (modifyList.size() == 0) && (tsList.size() == 0)
						&& (winNTAttributeList.size() == 0)
						&& (groupList.size() == 0) && (!removeMemberOf) 
						&& (removeProps != null) && (!removeProps.isEmpty())) {
					removeProps.put("HasRemoveProps",true);
				}
				String CREATION_STATUS = "SUCCESS";

				// When a lookup ran, exactly one match is required. Zero matches or more than one
				// mark the row SEVERE and skip the modification.
				if (adCallNeeded || isOUDelegation) {
					if (userAttributeList != null
							&& userAttributeList.size() > 1) {
						prop.setProperty("CREATION_STATUS", "SEVERE");
						prop.setProperty("CREATION_MESSAGE",
								rb.getString("admp.mgmt.common.statmsg.search_returns_more_than_one_value"));
						CREATION_STATUS = prop
								.getProperty("CREATION_STATUS");
					} else if (userAttributeList != null
							&& userAttributeList.size() > 0) {
						Properties dnProp = (Properties) userAttributeList.get(0);
						distinguishedName = StrUtil.getString(dnProp,"distinguishedName");
						samAccountName = StrUtil.getString(dnProp,"sAMAccountName");
						fullName = StrUtil.getString(dnProp, "name");
						// The MODIFY_ID of the removeMemberOf attribute acts as the action for
						// group authorization. The code expects that attribute to exist in the
						// attribute table.
						ArrayList<Hashtable> totalAttributeProps = ReportAttributesUtil.getAttributeProps(new String[]{"removeMemberOf"}, "ATTRIB_LDAP_NAME","user");
						Long actionId = (Long)totalAttributeProps.get(0).get("MODIFY_ID");
						if(removeProps.containsKey("removeMemberOf") && isRemoveAllGroups){
							removeUnAuthorizedGroups(removeProps,dnProp,loginId,domainName,actionId);
						}
					} else {
						prop.setProperty("CREATION_STATUS", "SEVERE");
						prop.setProperty("CREATION_MESSAGE",
								rb.getString("admp.mgmt.common.statmsg.object_not_exist_access_denied"));
						prop.setProperty("CREATION_IMAGE",
								"/images/error_icon.gif");
						prop.setProperty(
								"CREATION_MESSAGE_STYLE",
								"redtxtbold");
						CREATION_STATUS = prop
								.getProperty("CREATION_STATUS");
					}

				}

				if (removeProps != null && !removeProps.isEmpty()) {
					if (removeProps.containsKey("removeMemberOf")) {
						logProps.put("removeMemberOf", removeProps.get("removeMemberOf").toString());

					}
					if (removeProps.containsKey("removeProxyAddresses")) {
						logProps.put("removeProxyAddresses", removeProps.get("removeProxyAddresses").toString());
					}
				}
				// The proxyAddresses entry is switched to replace (2), because the full list is
				// rebuilt from the existing addresses.
				if(isCSVContainsPrimarySMTPAndAppendMultivalue){
					Hashtable temphashtable=getAttribProps(propList,"proxyAddresses");
					if(temphashtable !=null)
						temphashtable.put("DW_CONTROL_CODE",new Long(2));
				}
				// ouList stays null for orchestration jobs, which sends the write down the naming
				// context branch without a container check.
				ArrayList ouList = null;
				if (mode != "admp.common.text.orchestration") {
					if (isOUDelegation) {
						HashMap ouMap = (HashMap) authorizedDomainOUHash
								.get(domainName);
						if (ouMap != null) {
							ouList = new ArrayList(ouMap.keySet());
						}
					} else {
						ouList = (ArrayList) authorizedDomainOUHash
								.get(domainName);
					}
				}
				// Removals alone are enough to make the row writable. Custom attributes are tested
				// separately in the condition below.
				boolean isPropsAvailable = false;
				if ((password != null) || (propList.size() > 0)
						|| (modifyList.size() > 0) || (tsList.size() > 0)
						|| (winNTAttributeList.size() > 0)
						|| (groupList.size() > 0) || removeMemberOf 
						|| (removeProps.size() > 0)) {
					isPropsAvailable = true;
				}
				// processRemoveProps and processDelayedTasks must run before the write.
				// Primary-group handling then moves primaryGroupID out of propList, so it is not
				// written as a normal attribute.
				processRemoveProps(removeProps);
				hasDelayedTask = processDelayedTasks(groupList,removeProps,distinguishedName,samAccountName,requestId, reportId);
				
				updatePrimaryGroupInfo(propList, groupList, removeProps, removeMemberOf);

				if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")
						&& (isPropsAvailable || hasDelayedTask || (customList.size() > 0))) {
					mgmtLog.log(Level.INFO, "propList after authorize check "
							+ propList);
					logProps.put("customList", customList);
					NativeError error;
					// Without delegated OUs, the search covers the default naming context.
					// Otherwise the object's own container must be one of the authorized OUs, or
					// the row fails as "no such user".
					if (ouList==null || ouList.size() == 0) {
						// The search uses the full filter, and the object's container is passed as
						// well, so the write targets the object that was matched.
						error = ADHandler.searchAndModifyUser(domainName,loginId, defaultNamingContext,searchString,StrUtil.getContainerDNFromDN(distinguishedName),password, propList, modifyList, tsList,winNTAttributeList, groupList, removeProps);
						prop = getBulkUserErrorMessage(domainName,searchString,groupList, error, userName, distinguishedName);
						CREATION_STATUS = prop
								.getProperty("CREATION_STATUS");
						if (!CREATION_STATUS
								.equalsIgnoreCase("SEVERE")) {
							// Custom attributes are written in a second call without a password or
							// groups. Their errors are merged into the same status.
							if (!customList.isEmpty()) {
								// With only custom attributes present, the generic success text
								// from the first call is removed, so the custom error handler sets
								// the message.
								if (!isPropsAvailable) {
									prop.remove("CREATION_MESSAGE");
								}
								NativeError customError = ADHandler
										.searchAndModifyUser(domainName,
												loginId,
												defaultNamingContext,
												searchString,
												StrUtil
														.getContainerDNFromDN(distinguishedName),
												null, customList,
												new ArrayList(),
												new ArrayList(),
												new ArrayList(),
												new ArrayList(), false);
								AddUserErrorHandler
										.setBulkUserCustomAttributesError(
												rb, prop, customError,
												searchString);
								// A row that wrote only custom attributes requests a notification
								// only when that write succeeded.
								if(!isPropsAvailable){
									String creationStatus = null;
									if(prop.containsKey("CREATION_STATUS")){
										creationStatus = prop.getProperty("CREATION_STATUS");

										if(creationStatus!=null && creationStatus.equalsIgnoreCase("SUCCESS")){
										isSendNotification = true;
										}
									}
								}
							}
						}
					} else {//if authorized parent is not null, search and modify using parent ou
						// The object's own container must be in the authorized OU list, and it is
						// then used as both the search base and the target.
						String userOUDN = StrUtil.getContainerDNFromDN(distinguishedName);
						if(ClientAuthorizationUtil.isAuthorizedObject(userOUDN, ouList)) {
							error = ADHandler.searchAndModifyUser(domainName,loginId, userOUDN,searchString,userOUDN,password, propList, modifyList, tsList, winNTAttributeList, groupList, removeProps);
							prop = getBulkUserErrorMessage(domainName,searchString,groupList, error, userName, distinguishedName);
							CREATION_STATUS = prop.getProperty("CREATION_STATUS");
							if (!CREATION_STATUS.equalsIgnoreCase("SEVERE") && !customList.isEmpty()) {
								if (!isPropsAvailable) {
									prop.remove("CREATION_MESSAGE");
								}
								NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId,
										userOUDN, searchString, userOUDN, null, customList, new ArrayList(),
										new ArrayList(), new ArrayList(), new ArrayList(), false);
								AddUserErrorHandler.setBulkUserCustomAttributesError(rb, prop, customError,
										searchString);
								if(!isPropsAvailable){
									String creationStatus = null;
									if(prop.containsKey("CREATION_STATUS")){
										creationStatus = prop.getProperty("CREATION_STATUS");
										if(creationStatus!=null && creationStatus.equalsIgnoreCase("SUCCESS")){
											isSendNotification = true;
										}
									}
								}
							}
						}
						else {
							mgmtLog.log(Level.INFO, "Trying to modify attributes of Unauthorized User :: "+ distinguishedName);
							prop.setProperty("CREATION_MESSAGE", rb.getString("admp.user_mgmt.native.failure.no_such_user_matched"));
							prop.setProperty("CREATION_STATUS","SEVERE");
							prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
							prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
						}
					}
				}
				
				// Mail changes are recorded only when G Suite details were loaded for this job.
				if(propList !=null && !propList.isEmpty()){
					if(GSuiteDetails!=null && !GSuiteDetails.isEmpty() ){
						for (Hashtable<String,String> attributes : propList) {
							// New mail values are mapped to the object GUID so the G Suite sync
							// after the loop can update those accounts.
							if ((attributes.get("ATTRIB_LDAP_NAME").equalsIgnoreCase("mail")) && (attributes.get("ATTRIB_VALUE") != null)) {
								emailVsGuidMap.put(attributes.get("ATTRIB_VALUE"), userGUID);
							}
						}
					}
				}
				if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
					// Cross-domain group removals and additions run only after a non-SEVERE write.
					// Their errors are appended to the existing message with " , ".
					if (toBeRemovedGroups.size() > 0) {
						String errorMessage = processCrossDomainRemoveGroups(distinguishedName);
						if (!errorMessage.isEmpty()) {
							StringBuilder message = new StringBuilder();
							if (prop
									.getProperty("CREATION_MESSAGE") != null) {
								message
										.append(prop
												.getProperty("CREATION_MESSAGE"));
								if (message.length() > 0) {
									message.append(" , ");
								}
							}
							message
									.append(MessageFormat
											.format(
													rb
															.getString("admp.mgmt.fc_layout.error_while_removing_group"),
													errorMessage));
							prop.setProperty(
									"CREATION_MESSAGE", message
											.toString());
							prop.setProperty("CREATION_IMAGE",
									"/images/error_icon.gif");
							prop.setProperty(
									"CREATION_MESSAGE_STYLE",
									"redtxtbold");
						} else {
							if (!prop
									.containsKey("CREATION_STATUS")) {
								prop.setProperty("CREATION_MESSAGE",
										rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
								prop.setProperty(
										"CREATION_STATUS",
										"SUCCESS");
								prop.setProperty(
										"CREATION_MESSAGE_STYLE",
										"blacktxt1");
							}
						}
					}
					if (otherDomainGroups.size() > 0) {
						String errorMessage = addToCrossDomainGroups(distinguishedName);
						if (!errorMessage.isEmpty()) {
							StringBuilder message = new StringBuilder();
							if (prop
									.getProperty("CREATION_MESSAGE") != null) {
								message
										.append(prop
												.getProperty("CREATION_MESSAGE"));
								if (message.length() > 0) {
									message.append(" , ");
								}
							}
							message
									.append(MessageFormat
											.format(
													rb
															.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_other_domain_groups"),
													errorMessage));
							prop.setProperty(
									"CREATION_MESSAGE", message
											.toString());
							prop.setProperty("CREATION_IMAGE",
									"/images/error_icon.gif");
							prop.setProperty(
									"CREATION_MESSAGE_STYLE",
									"redtxtbold");
						} else {
							if (!prop
									.containsKey("CREATION_STATUS")) {
								prop.setProperty("CREATION_MESSAGE",
										rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
								prop.setProperty(
										"CREATION_STATUS",
										"SUCCESS");
								prop.setProperty(
										"CREATION_MESSAGE_STYLE",
										"blacktxt1");
							}
						}
					}
				}
				// An absent password becomes "" so the UI row and audit_info always get a string.
				if (password == null) {
					password = "";
				}
				mgmtLog.log(Level.INFO, "userIndex from Listener" + userIndex);
				prop.setProperty("userName", userName);
				prop.setProperty("logonName", samAccountName);
				prop.setProperty("password", password);
				ArrayList aceList = null;
				if (!(CREATION_STATUS
						.equalsIgnoreCase("SEVERE"))) {
					// A plain success message is dropped here. It is rebuilt once at the end, so
					// later follow-up messages can be appended after it.
					if (prop
							.getProperty("CREATION_MESSAGE") != null
							&& prop
									.getProperty("CREATION_MESSAGE")
									.contains(
											rb
													.getString("admp.mgmt.common.statmsg.successfully_updated"))
							&& prop.getProperty("ERROR_CODE") == null) {
						msgSuccess = true;
						prop.remove("CREATION_MESSAGE");
					}
					mgmtLog
							.log(Level.INFO, "Search String :(sAMAccountName="
									+ samAccountName + ")");
					System.out.println("Creation status is not severe (sAMAccountName="
							+ samAccountName + ")");
					// Folders are created only for UNC paths, meaning paths that start with a
					// backslash.
					if (checkSelected("homeDirectory") && distinguishedName != null && !distinguishedName.equals("")) {
						// The default ACE list for the user is built even when the path is not a
						// UNC path and no folder is created. Folder errors go into the row status,
						// and other exceptions are only printed.
						aceList = UserPermissionsHandler.getInstance()
								.getDefaultACEList(null, distinguishedName, domainName);
						if (!remoteHomeDir.equals("")
								&& remoteHomeDir.startsWith("\\")) {
							try {
								NativeError nativeError = ADHandlerForMgmt
										.createFolder(domainName, loginId,
												remoteHomeDir,
												null, distinguishedName, aceList,
												536870912L);
								AddUserErrorHandler.setBulkUserHFError(rb,
										domainName, prop, nativeError, "homeDir");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					if (checkSelected("tsHomeDir") && distinguishedName != null && !distinguishedName.equals("")) {
						aceList = UserPermissionsHandler.getInstance()
								.getDefaultACEList(null, distinguishedName, domainName);
						if (!tsRemoteHomeDir.equals("")
								&& tsRemoteHomeDir.startsWith("\\")) {
							try {
								NativeError nativeError = ADHandlerForMgmt
										.createFolder(domainName, loginId,
												tsRemoteHomeDir,
												null, distinguishedName, aceList,
												536870912L);
								AddUserErrorHandler.setBulkUserHFError(rb,
										domainName, prop, nativeError, "tsHomeDir");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					try {
						// Prevent deletion is written as ACL changes instead of an attribute, and
						// a synthetic entry is added to propList so the audit shows the new value.
						// An exception's message is looked up in the bundle as the error text.
						if (props.get("preventDeletion") != null) { 
							Properties grpList = new Properties();
							grpList
									.put("ATTRIB_LDAP_NAME", "preventDeletion");
							grpList
									.put(
											"ATTRIB_DISP_NAME",
											rb
													.getString("admp.common.attrib_disp_name.prevent_deletion"));
							grpList.put("ATTRIB_VALUE_COUNT",
									new Long(1));
							// To protect a user, delete rights are denied on the object. "Delete
							// all child" is also denied on its parent unless the parent is the
							// domain root.
							if ((Boolean) props.get("preventDeletion")) {
								grpList.put("ATTRIB_VALUE", "true");
								// Turn on preventDeletion for the user and allow it on the parent
								String rootName=StrUtil.getContainerDNFromDN(distinguishedName);
								updatePreventDeletion(distinguishedName, "add");
								if(!rootName.equalsIgnoreCase(defaultNamingContext)) {
									updateParent(rootName);
								}
							} else {
								grpList.put("ATTRIB_VALUE", "false");
								// Turn off preventDeletion for the user
								updatePreventDeletion(distinguishedName, "delete");
							}
							propList.add(grpList);
							msgSuccess = true;
						}
					} catch (Exception e) {
						StringBuilder message = new StringBuilder();
						if (prop
								.getProperty("CREATION_MESSAGE") != null) {
							message
									.append(prop
											.getProperty("CREATION_MESSAGE"));
							if (message.length() > 0) {
								message.append(" , ");
							}
						}
						message
								.append(MessageFormat
										.format(
												rb
														.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_modifying_preventDeletion"),
												rb.getString(e.getMessage())));
						prop.setProperty("CREATION_MESSAGE",
								message.toString());
						prop.setProperty("CREATION_STATUS",
								"SEVERE");
						prop.setProperty("CREATION_MESSAGE_STYLE",
								"redtxtbold");
					}

					if (checkSelected("name")
							&& userName != null && !userName.equals("")) {
						mgmtLog
								.log(Level.INFO, "Modifying Name Attribute :"
										+ userName + " for the User : "
										+ distinguishedName);
						try {
							ADHandlerForMgmt.modifyUserFullName(domainName,
									loginId, distinguishedName, userName, null);
							// After a rename, distinguishedName is rebuilt with the new CN, so the
							// move, disable policy and send-as steps below target the renamed
							// object.
							fullName = userName;
							// Generate the DN based on the CN provided by the User
							distinguishedName=StrUtil.updateFullNameToExistingDN(distinguishedName, fullName);
							Properties nameProp = new Properties();
							nameProp
									.put("ATTRIB_LDAP_NAME", "name");
							nameProp
									.put(
											"ATTRIB_DISP_NAME",
											rb.getString("admp.common.attrib_disp_name.full_name"));
							nameProp.put("ATTRIB_VALUE_COUNT", 1L);
							nameProp.put("ATTRIB_VALUE", userName);
							propList.add(nameProp);
							msgSuccess = true;
						}catch (LocalizedException le) {
							le.printStackTrace();
							StringBuilder message = new StringBuilder();
							if (prop
									.getProperty("CREATION_MESSAGE") != null) {
								message
										.append(prop
												.getProperty("CREATION_MESSAGE"));
								if (message.length() > 0) {
									message.append(" , ");
								}
							}
							message
									.append(MessageFormat
											.format(
													rb
															.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_modifying_fullname"),
													le.getMessage(rb)));
							prop.setProperty(
									"CREATION_MESSAGE",
									message.toString());
							prop.setProperty("CREATION_STATUS",
									"SEVERE");
							prop.setProperty(
									"CREATION_IMAGE",
									"/images/error_icon.gif");
							prop.setProperty(
									"CREATION_MESSAGE_STYLE",
									"redtxtbold");
						}
						 catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					// Archive creation is skipped with a WARNING when the user already has an
					// archive. Servers reporting a version below 2010 are also refused.
					if ((checkSelected("msExchArchiveDatabaseLink") || checkSelected("msExchArchiveAddress")
							&& distinguishedName != null
							&& !distinguishedName.equals(""))
							&& (userAttributeList != null)
							&& userAttributeList.size() > 0) {
						Properties exProp = (Properties) userAttributeList.get(0);
						String mailBoxServer = StrUtil.getString(exProp,
								"msExchHomeServerName");
						String homeMDB = StrUtil.getString(exProp,
								"homeMDB");
						String archDb = StrUtil.getString(exProp,
								"msExchArchiveDatabaseLink");
						String archDomain = StrUtil.getString(exProp,
								"msExchArchiveAddress");
						// The version comes from the mailbox server the directory reports. The
						// archive is created only when the CSV gives a database or a domain.
						Integer exchVersion = ExchangeUtil
								.getExchangeServerType(mailBoxServer);
						if (!(archiveDB.equals("") && archiveDomain.equals(""))) {
							if (exchVersion >= 2010) {
								boolean isRemote = false;
								if (!(archiveDomain.equals(""))) // an archive domain in the CSV means a remote archive
									isRemote = true;
								if (!(archDb.equals("") && archDomain
										.equals(""))) {// user already has an archive
									String msg = MessageFormat
											.format(
													rb
															.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_create_archive"),
													rb
															.getString(distinguishedName));
									prop.setProperty(
											"CREATION_MESSAGE",
											msg);
									prop.setProperty(
											"CREATION_STATUS",
											"WARNING");
									prop.setProperty(
											"CREATION_IMAGE",
											"/images/error_icon.gif");
									prop.setProperty(
											"CREATION_MESSAGE_STYLE",
											"blacktxt1");
								} else {
									mgmtLog
											.log(Level.INFO,
													"Creating archive mailbox for the User : "
															+ distinguishedName);
									Properties exchangeServerDetails = ExchangeUtil
											.getExchangeServerProperty(domainName,
													mailBoxServer);
									String msg = "";
									msg = ADHandler.enableArchiveMailbox(
											domainName, loginId.longValue(), distinguishedName,
											archiveDB, archiveDomain,
											exchangeServerDetails, isRemote);
									if (msg.length() > 0) {
										prop.setProperty(
												"CREATION_MESSAGE",
												msg);
										prop.setProperty(
												"CREATION_STATUS",
												"WARNING");
										prop.setProperty(
												"CREATION_IMAGE",
												"/images/error_icon.gif");
										prop.setProperty(
												"CREATION_MESSAGE_STYLE",
												"blacktxt1");
									}
								}
							} else {
								String msg = MessageFormat
										.format(
												rb
														.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"),
												FcLayoutUtil
														.getDisplayNameFromDN(rb
																.getString(homeMDB)));
								prop.setProperty("CREATION_MESSAGE",
										msg);
								prop.setProperty("CREATION_STATUS",
										"WARNING");
								prop.setProperty("CREATION_IMAGE",
										"/images/error_icon.gif");
								prop.setProperty(
										"CREATION_MESSAGE_STYLE",
										"blacktxt1");
							}
						}
					}

					// oldDistinguishedName stays null unless a move happens. After the swap below
					// it holds the DN before the move, which the disable policy step uses.
					String oldDistinguishedName = null;
					if (checkSelected("ouName")
							&& !distinguishedName.equals("")) {
						String OUName = props
								.getProperty("OUName");

						if (OUName != null && !OUName.equals("")) {
							// checkAndCreateParent may create the target OU only when the
							// technician holds the create-OU right. A null result keeps the given
							// OUName and is logged.
							boolean isCreateNewOUActionAuthorized = false;
							if (ClientUtil.checkAuthorization(domainVsIds,
									domainName, DelegationUtil.CREATE_OU_ACTION_ID
											.longValue())) {
								isCreateNewOUActionAuthorized = true;
							}
							String processedOUName = MgmtUtil
									.checkAndCreateParent(domainName, OUName,
											loginId,
											isCreateNewOUActionAuthorized);
							if (processedOUName != null) {
								OUName = processedOUName;
							} else {
								mgmtLog
										.log(
												Level.INFO,
												"Seems given dn format is not valid DN or logged user doesn't have to create new option, so Move to container option might be fail "
														+ isCreateNewOUActionAuthorized);
							}
							if (fullName.equals(""))
								fullName = StrUtil
										.getNameFromDN(distinguishedName);
							// The target DN is computed so that it can be compared with the
							// current one. The move is skipped when nothing changes.
							String newdistinguishedName = "CN="
									+ fullName
									+ ","
									+ OUName;
							// For example, fullName John Doe and OUName OU=Sales,DC=corp,DC=local
							// give CN=John Doe,OU=Sales,DC=corp,DC=local. If that equals the
							// current DN, no move is made.
							if (!distinguishedName
									.equals(newdistinguishedName)) {
								oldDistinguishedName = newdistinguishedName;
								try {
									mgmtLog
											.log(Level.INFO,
													"Move container option selected - SourceDN "
															+ distinguishedName
															+ " Destination DN : "
															+ OUName);
									ADHandlerForMgmt.moveObject(domainName,
											loginId, distinguishedName, OUName);
									msgSuccess = true;
									// Delayed tasks queued earlier for this row are pointed at the
									// new DN.
									updateDNForDelayedTasks(newdistinguishedName);
									ArrayList moveUserAudit = new ArrayList();
									// Previous and present containers of the moved user for the audit
									if(oldDistinguishedName != null){										
										String ouname = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
										String movedFrom = "<B>"+rb.getString("admp.mgmt.common.text.move_from")+" : "+"</B><br/>"+ouname;
										ouname = DirectoryObjectUtil.getOUNameFromDN(oldDistinguishedName);
										String movedTo = "<br/><B>"+rb.getString("admp.mgmt.common.text.move_to")+" : "+"</B><br/>"+ouname;
										moveUserAudit.add(movedFrom);
										moveUserAudit.add(movedTo);
										// After the move, distinguishedName holds the new DN and
										// oldDistinguishedName holds the previous one. The disable
										// policy below looks up the GUID and SID by the old DN.
										String tempName = distinguishedName;
										distinguishedName = oldDistinguishedName ;
										oldDistinguishedName = tempName;
									}
									if(!moveUserAudit.isEmpty()) {
										Properties movedList = new Properties();
										movedList.put("ATTRIB_LDAP_NAME",
												"container");
										movedList.put("ATTRIB_VALUE_COUNT",2L);
										movedList.put("ATTRIB_VALUE",
												moveUserAudit);
										propList.add(movedList);
									}
								} catch(Exception le) {
									le.printStackTrace();
									StringBuilder message = new StringBuilder();
									if (prop
											.getProperty("CREATION_MESSAGE") != null) {
										message
												.append(prop
														.getProperty("CREATION_MESSAGE"));
										if (message.length() > 0) {
											message.append(" , ");
										}
									}
									message
											.append(MessageFormat
													.format(
															rb
																	.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_moving_objects"),
															rb
																	.getString("admp.mgmt.fc_layout_common.text_user")));
									prop
											.setProperty(
													"CREATION_MESSAGE",
													message.toString());
									prop
											.setProperty(
													"CREATION_STATUS",
													"SEVERE");
									prop.setProperty(
											"CREATION_IMAGE",
											"/images/error_icon.gif");
									prop.setProperty(
											"CREATION_MESSAGE_STYLE",
											"redtxtbold");
								}
							}

						}
					}
//					update disable policy for the user's whose userAccountControl is 514
					Boolean disableAction= Boolean.FALSE;
					// Every modify entry is checked, and the last userAccountControl entry decides
					// the flag.
					for(int i=0;i<modifyList.size();i++){
							Hashtable hash=(Hashtable) modifyList.get(i);
							// The disable policy runs only when userAccountControl is set to 514
							// and no account-properties warning came back.
							if(hash.get("ATTRIB_LDAP_NAME").equals("userAccountControl") ){
									if(hash.get("ATTRIB_VALUE").equals("514")){
									   if (prop
												.getProperty("CREATION_MESSAGE") != null && prop
												.getProperty("CREATION_MESSAGE").contains(rb
														.getString("admp.user_mgmt.native.warning.setting_account_properties"))) {
										   	disableAction=Boolean.FALSE;
										   }else{
											disableAction=Boolean.TRUE;
										   }
									}
							}	
					}
					if (disableAction && checkSelected("userAccountControl")
							&& distinguishedName != null
							&& !distinguishedName.equals("")) {
						// result carries the object's attributes for DeleteUtil, keyed by GUID
						// text or by attribute id.
						Hashtable result = new Hashtable();
						String guid = null;
						if (oldDistinguishedName != null) {
							guid = SidTableUtil.getGUIDFromDNBySIDTable(
									oldDistinguishedName, domainName);
						} else {
							guid = SidTableUtil.getGUIDFromDNBySIDTable(
									distinguishedName, domainName);
						}
						result.put("OBJECT_GUID", guid);
						mgmtLog
								.log(Level.INFO,
										"Executing disable policy for the User : "
												+ distinguishedName);
						String sid = null;
						if (oldDistinguishedName != null) {
							sid = UserMgmtUtil.getSIDFromDN(domainName,
									oldDistinguishedName);
						} else {
							sid = UserMgmtUtil.getSIDFromDN(domainName,
									distinguishedName);
						}
						// When the SID table has no entry, objectSid is read directly from the
						// directory.
						if (sid == null) {
							try {
								ArrayList attributeList = new ArrayList();
								ArrayList list = new ArrayList();
								attributeList.add("objectSid");
								String sidSearchString = "(&(objectClass=user)(objectCategory=person)(distinguishedName="
										+ EscapeUtil.escapeSpecialCharactersForLdapSearch(distinguishedName) + "))";
								Properties domainDetails = ADHandler
										.getDomainDetails(domainName, loginId);
								list = ADHandler
										.getObjectsWithOutListener(
												domainDetails,
												domainDetails
														.getProperty("DEFAULT_NAMING_CONTEXT"),
												attributeList, sidSearchString);
								if (list.size() > 0) {
									Properties p = (Properties) list.get(0);
									sid = StrUtil.getString(p,
											"objectSid");
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						mgmtLog.log(Level.INFO,
								"Executing disable policy for the User Sid  : "
										+ sid);
						HashMap policyStatusMap = new HashMap();
						// result was created just above and holds only OBJECT_GUID, so this lookup
						// finds nothing and the OU is taken from the DN's container.
						String ou = (String) result
								.get(1012);
						if (ou == null || ou.equalsIgnoreCase("null")
								|| ou.equalsIgnoreCase("-") || ou.equals("")) {// set ou if not available in result
							ou = StrUtil.getContainerDNFromDN(distinguishedName);
							result.put(1012, ou);
						}
						result.put(1006, samAccountName);
						Integer dnId = UserMgmtUtil
								.getAttributeId("distinguishedName");
						if (dnId != null) {
							result.put(dnId, distinguishedName);
						}
						// The GUID must contain braces. Only the text between them is passed on.
						disablePolicyMessage = DeleteUtil.executeDisablePolicyTasks(domainName, loginId,
								guid.substring(guid.indexOf("{") + 1,guid.indexOf("}")), distinguishedName, sid,result, rb, policyStatusMap, object_id, audit_info);
						// Only a non-empty status map replaces the row's disable policy details,
						// which are audited at the end.
						if (policyStatusMap.size() > 0) {
							disablePolicyStatusMap = policyStatusMap;
							if (policyStatusMap
									.get(rb
											.getString("admp.admin.custom_settgs.del_policy.text_move_users_to_container")) != null) {
								String disableMessage = (String) policyStatusMap
										.get(rb
												.getString("admp.admin.custom_settgs.del_policy.text_move_users_to_container"));
								if (disableMessage != null
										&& disableMessage
												.equalsIgnoreCase(rb
														.getString("admp.common.text.success"))) {
									// The user is only shown at the policy's target OU when the
									// move step reported the localized success text and the policy
									// has move_users set to true.
									HashMap<String, String> policyMap = DeprovisionUtil
											.getDisablePolicyMap(domainName);
									// When the policy moved the user, the DN is rebuilt under the
									// policy's target OU. The audit then shows the final location.
									if (Boolean.valueOf( (String)policyMap.get("move_users"))) {
										String moveUserTo = policyMap
												.get("move_users_to_ou");
										distinguishedName = "CN="
												+ CommonUtil
														.escapeString(
																fullName,
																UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS)
												+ "," + moveUserTo;
									}
								}
							}
							if (policyStatusMap
									.get(rb
											.getString("admp.mgmt.user_mgmt.mgmtname.reset_pwd")) != null) {
								// Replacing the actual password with the reset password
								password = (String) audit_info
										.get("password");
							}
						}
					}
					// Send-as runs only when the column is selected and props holds a DN list from
					// getProperties.
					if (checkSelected("sendAs")
							&& distinguishedName != null
							&& !distinguishedName.equals("")) {
						if (props
								.get("sendAs") != null) {
							ArrayList dnList = (ArrayList) props
									.get("sendAs");
							HashMap ouAndExcludeMapForAction = null;

							ArrayList<Hashtable> totalAttributeProps = ReportAttributesUtil.getAttributeProps(new String[]{"sendAs"}, "ATTRIB_LDAP_NAME","user");
							Long actionId = (Long)totalAttributeProps.get(0).get("MODIFY_ID");
							if (actionId != null) {
								ouAndExcludeMapForAction = HelpdeskUtil
												.getDelegatedOUAndExcludeMapForAction(
														domainName, actionId,
														authObject);
								// Send-as targets are filtered down to groups or objects the
								// technician may act on, and the filtered list replaces props'
								// copy. Only the remaining DNs that are found in the user and
								// group tables are turned into SIDs.
								if (Boolean.parseBoolean(ADSMPersUtil
										.getSyMParameter("OU_BASED_DELEGATION"))) {
									Hashtable includeExcludeGroupOUMap = HelpdeskUtil
											.getIncludeExcludeGroupOUMap(
													authObject.getLoginId(),
													domainName,
													MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID,
													isOUDelegation,
													authObject);
									ArrayList groupIncludeList = (ArrayList) includeExcludeGroupOUMap
											.get("INCLUDED_GROUPOU");
									ArrayList groupExcludeList = (ArrayList) includeExcludeGroupOUMap
											.get("EXCLUDED_GROUPOU");
									ArrayList authList = new ArrayList();
									for (int i = 0; i < dnList.size(); i++) {
										if (HelpdeskUtil.isAuthorizedGroup(
												groupIncludeList,
												groupExcludeList,
												ouAndExcludeMapForAction,
												loginId, (String) dnList.get(i))) {
											authList.add(dnList.get(i));
										}
									}
									dnList = authList;
								} else {
									ArrayList authList = new ArrayList();
									for (int i = 0; i < dnList.size(); i++) {
										if (HelpdeskUtil.isAuthorizedObject(
												(String) dnList.get(i),
												ouAndExcludeMapForAction)) {
											authList.add(dnList.get(i));
										}
									}
									ArrayList unAuthList = GroupHandler
											.getUnAuthorisedGroups(domainName,
													loginId, dnList, "domain",
													false, false,
													ouAndExcludeMapForAction);
									if (unAuthList != null
											&& !unAuthList.isEmpty()) {
										authList.removeAll(unAuthList);
									}
									dnList = authList;
								}
								props.put("sendAs", dnList);
							}
							// convert the filtered DNs to SIDs
							String[] tableArray = {
									"ADSMUserGeneralDetails",
									"ADSMGroupGeneralDetails" };
							String[] requiredColumns = {
									"DISTINGUISHED_NAME",
									"SID_STRING" };
							String criteriaColumn = "DISTINGUISHED_NAME";
							// DNs not found in the user or group tables produce no SID and are
							// silently left out of sidList.
							ArrayList propsList = FcLayoutUtil
									.getValuesFromTable(tableArray,
											requiredColumns, criteriaColumn,
											dnList);
							ArrayList sidList = new ArrayList();
							for (int i = 0; i < propsList.size(); i++) {
								Properties sidProp = (Properties) propsList.get(i);
								sidList
										.add(sidProp
												.get("SID_STRING"));
							}
							// A non-empty return value is a bundle key. Its text is appended to
							// the row message and the row becomes SEVERE.
							String errorMsg = setSendAsList(sidList,
									distinguishedName);

							if (errorMsg != null && !errorMsg.isEmpty()) {
								StringBuilder message = new StringBuilder();
								if (prop
										.getProperty("CREATION_MESSAGE") != null) {
									message
											.append(prop
													.getProperty("CREATION_MESSAGE"));
									if (message.length() > 0) {
										message.append(" , ");
									}
								}
								message.append(rb.getString(errorMsg));

								prop.setProperty(
										"CREATION_MESSAGE",
										message.toString());
								prop.setProperty(
										"CREATION_STATUS",
										"SEVERE");
								prop.setProperty(
										"CREATION_IMAGE",
										"/images/error_icon.gif");
								prop.setProperty(
										"CREATION_MESSAGE_STYLE",
										"redtxtbold");
							}
						}
					}

					// Any successful follow-up turns the row into "successfully updated". Earlier
					// messages are appended, and if they exist the row becomes SEVERE with the red
					// style.
					if (msgSuccess) {
						isSendNotification = true;
						StringBuilder msg = new StringBuilder();
						msg
								.append(rb
										.getString("admp.mgmt.common.statmsg.successfully_updated"));
						prop.setProperty("CREATION_STATUS",
								"SUCCESS");
						prop.setProperty("CREATION_MESSAGE_STYLE",
								"blacktxt1");
						if (prop.getProperty("CREATION_MESSAGE") != null
								&& prop
										.getProperty("CREATION_MESSAGE")
										.length() > 0) {
							prop.setProperty(
									"CREATION_MESSAGE_STYLE",
									"redtxtbold");
							msg.append(" , ");
							msg.append(prop
									.getProperty("CREATION_MESSAGE"));
							prop.setProperty("CREATION_STATUS",
									"SEVERE");
						}
						prop.setProperty("CREATION_MESSAGE", msg
								.toString());
					}
				}
			} catch (Exception e) {
				// Any exception, including the held-back authorization error, appends its raw
				// message to whatever the row already reports and marks it SEVERE. Auditing and
				// the UI row still follow below.
				e.printStackTrace();
				StringBuilder message = new StringBuilder();
				if (prop.getProperty("CREATION_MESSAGE") != null) {
					message
							.append(prop
									.getProperty("CREATION_MESSAGE"));
					if (message.length() > 0) {
						message.append(" , ");
					}
				}
				message.append(e.getMessage());
				prop.setProperty("CREATION_MESSAGE", message
						.toString());
				prop
						.setProperty("CREATION_STATUS",
								"SEVERE");
				prop.setProperty("CREATION_IMAGE",
						"/images/error_icon.gif");
				prop.setProperty("CREATION_MESSAGE_STYLE",
						"redtxtbold");
			}
			// From here on, propList is only used to build the audit and UI row. Directory writes
			// are finished.
			prop.put("USER_INDEX", userIndex);
			// The audit's memberOf entry lists groups added in this domain together with the
			// other-domain groups queued for this row.
			ArrayList<String> fullGroupList = new ArrayList<String>();
			fullGroupList.addAll(groupList);
			Enumeration e = otherDomainGroups.elements();
			while (e.hasMoreElements()) {
				ArrayList<Properties> groups = (ArrayList) e.nextElement();
				for (Properties otherDomainGroupProps : groups) {
					fullGroupList.add(otherDomainGroupProps
							.getProperty("DISTINGUISHED_NAME"));
				}
			}
			if (fullGroupList!= null && !fullGroupList.isEmpty()) {
				Properties grpList = new Properties();
				grpList.put("ATTRIB_LDAP_NAME", "memberOf");
				grpList.put("ATTRIB_DISP_NAME", rb
						.getString("admp.common.attrib_disp_name.member_of"));
				grpList.put("ATTRIB_VALUE_COUNT", 2L);
				grpList.put("ATTRIB_VALUE", fullGroupList);
				propList.add(grpList);
			}
			// The password entry is added to propList, which goes to the audit call below.
			if (password != null && !password.equals("")) {
				Properties pwdProps = new Properties();
				pwdProps.put("ATTRIB_LDAP_NAME", "password");
				pwdProps.put("ATTRIB_DISP_NAME", rb
						.getString("admp.common.attrib_disp_name.password"));
				pwdProps.put("ATTRIB_VALUE", password);
				propList.add(pwdProps);
			}
			if (archiveDB != null && !archiveDB.equals("")) {
				Properties arcDBList = new Properties();
				arcDBList.put("ATTRIB_LDAP_NAME",
						"msExchArchiveDatabaseLink");
				arcDBList
						.put(
								"ATTRIB_DISP_NAME",
								rb
										.getString("admp.mgmt.user_mgmt.create_archive_mailbox.text.archive_database"));
				arcDBList.put("ATTRIB_VALUE", archiveDB);
				propList.add(arcDBList);
			}
			if (archiveDomain != null && !archiveDomain.equals("")) {
				Properties arcDomainList = new Properties();
				arcDomainList.put("ATTRIB_LDAP_NAME",
						"msExchArchiveAddress");
				arcDomainList
						.put(
								"ATTRIB_DISP_NAME",
								rb
										.getString("admp.mgmt.user_mgmt.create_archive_mailbox.text.archive_domain"));
				arcDomainList.put("ATTRIB_VALUE", archiveDomain);
				propList.add(arcDomainList);
			}
			if (props.get("sendAs") != null) {
				Properties sendAsList = new Properties();
				sendAsList.put("ATTRIB_LDAP_NAME",
						"sendAs");
				sendAsList.put("ATTRIB_DISP_NAME", rb
						.getString("admp.common.attrib_disp_name.send_as"));
				sendAsList.put("ATTRIB_VALUE", props
						.get("sendAs"));
				propList.add(sendAsList);
			}
			// In workflow mode a purely numeric accountExpires value is turned into date text for
			// the UI. Other modes show the value as props holds it.
			if (props.get("accountExpires") != null) {
				String accountExpiryDate = String.valueOf(props.get("accountExpires"));
				if (mode.equalsIgnoreCase("admp.common.text.workflow")
						&& accountExpiryDate.matches("\\d+"))
					accountExpiryDate = DateTimeUtil.getAccountExpiresDateFromFileTime(Long
							.valueOf(accountExpiryDate),rb,loginId);
				prop.setProperty("ACCOUNT_EXPIRY_DATE",
						accountExpiryDate); // to get the account expiry date in UI
			}

			// The removal requests are audited as readable entries. A "true" value shows the
			// clear-existing label instead of a list.
			if (removeProps != null && !removeProps.isEmpty()) {
				Properties hdtRemoveProps = new Properties();
				if (removeProps.containsKey("removeMemberOf")) {
					if (removeProps
							.containsKey("primaryGroupID")) {
						propList
								.add(((Hashtable) removeProps
										.get("primaryGroupID")));
						if (removeProps.containsKey("pgDN")) {
							ArrayList<String> pgList = (ArrayList<String>) removeProps
									.get("pgDN");
							if (pgList != null && !pgList.isEmpty()) {
								String pgDN = pgList.get(0);
								fullGroupList.add(pgDN);
							}
						}
					}
					hdtRemoveProps.put("ATTRIB_LDAP_NAME",
							"removeMemberOf");
					hdtRemoveProps.put("ATTRIB_DISP_NAME",
							"admp.mgmt.user_mgmt.grp_attribs.input.remove_frm_grp");
					ArrayList remMemberOf = (ArrayList) removeProps
							.get("removeMemberOf");
					// An explicit removal list is widened with the cross-domain groups queued for
					// removal in this row.
					if (remMemberOf.contains("true")) {
						hdtRemoveProps
								.put(
										"ATTRIB_VALUE",
										"admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups");
					} else {
						ArrayList<String> dnList = (ArrayList<String>) removeProps
								.get("removeMemberOf");
						ArrayList<String> removeGroupList = new ArrayList<String>();
						removeGroupList.addAll(dnList);
						Enumeration e1 = toBeRemovedGroups.elements();
						while (e1.hasMoreElements()) {
							ArrayList<String> groups = (ArrayList) e1.nextElement();
							for (String dnString : groups) {
								removeGroupList.add(dnString);
							}
						}
						hdtRemoveProps.put("ATTRIB_VALUE",
								removeGroupList.toString());
					}
					propList.add(hdtRemoveProps);
				}
				hdtRemoveProps = new Properties();
				if (removeProps
						.containsKey("removeProxyAddresses")) {
					hdtRemoveProps.put("ATTRIB_LDAP_NAME",
							"removeProxyAddresses");
					hdtRemoveProps
							.put(
									"ATTRIB_DISP_NAME",
									"admp.mgmt.csv_import.common.text.remove_proxy_addresses");
					ArrayList remProxyAddr = (ArrayList) removeProps
							.get("removeProxyAddresses");
					if(remProxyAddr.contains("true")){
						hdtRemoveProps.put("ATTRIB_VALUE","admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups");
						
					}else{
					
					hdtRemoveProps.put("ATTRIB_VALUE",
							removeProps.get("removeProxyAddresses")
									.toString());
					}
					propList.add(hdtRemoveProps);
				}
			}
			// For the audit, the proxyAddresses entry shows the addresses from the CSV instead of
			// the full list that was written.
			if(isCSVContainsPrimarySMTPAndAppendMultivalue){
				Hashtable temphashtable=getAttribProps(propList,"proxyAddresses");
				if(temphashtable !=null)
					temphashtable.put("ATTRIB_VALUE",newProxyAddressList);
			}
			// An empty memberOf entry records that all groups were cleared.
			if (fullGroupList != null && fullGroupList.isEmpty() && removeMemberOf) {
				Properties grpMemberOfList = new Properties();
				grpMemberOfList.put("ATTRIB_LDAP_NAME",
						"memberOf");
				grpMemberOfList.put("ATTRIB_DISP_NAME", rb
						.getString("admp.common.attrib_disp_name.member_of"));
				grpMemberOfList.put("ATTRIB_VALUE", "");
				propList.add(grpMemberOfList);
			}
			// Any entry in the inherited errorList forces the row to SEVERE and overwrites the
			// message, with the attribute names formatted as a set followed by their error texts.
			if(errorList !=null && !errorList.isEmpty()){
				Set<String> keys =errorList.keySet();
				String errorMessage="";
				isSendNotification = true;
				for(String key : keys){
					errorMessage+=errorList.get(key);
				}
				String message = MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.attributes_not_updated_successfully"), keys);
				message +=errorMessage;
				prop.setProperty(
						"CREATION_STATUS",
						"SEVERE");
				prop.setProperty(
						"CREATION_MESSAGE", message);
						prop.setProperty(
								"CREATION_MESSAGE_STYLE",
								"redtxtbold");
			}
			// When no step produced a message, the row counts as a success if custom attributes
			// were written. Otherwise it is reported as "no changes".
			if ((prop.getProperty("CREATION_MESSAGE") == null)) {
				if (customList.isEmpty()) {
					prop.setProperty("CREATION_STATUS",
							"SEVERE");
					String creationMessage = rb
							.getString("admp.mgmt.csv_import.common.statmsg.no_changes_done_on_attribute");
					if(toAudit!=null && !toAudit.isEmpty()){
						if(toAudit.containsKey("admp.orchestration.action.modify_by")){
							String modifyBy=(String)toAudit.get("admp.orchestration.action.modify_by");
							if(modifyBy.equalsIgnoreCase("admp.orchestration.action.modify_by_webhook")){
								creationMessage = rb
										.getString("admp.mgmt.csv_import.common.statmsg.no_changes_done_on_attribute_webhook");
							}
						}
					}
					prop.setProperty(
							"CREATION_MESSAGE",
							creationMessage);
					prop.setProperty(
							"CREATION_MESSAGE_STYLE",
							"redtxtbold");
				} else {
					prop.setProperty("CREATION_STATUS",
							"SUCCESS");
					prop.setProperty("CREATION_MESSAGE", rb
							.getString("admp.mgmt.common.statmsg.successfully_updated"));
					prop.setProperty("CREATION_MESSAGE_STYLE",
							"greentxtbold");
				}
			}

			// ATTRIB_VALUE_COUNT is reset to 1 for the audit, whatever count was used for the
			// write.
			for (Hashtable customTable : customList) {
				customTable.put("ATTRIB_VALUE_COUNT", 1L);
			}

			// After the fallback above, a message is always set, so the disable policy text is
			// appended after a single space.
			String status = prop.getProperty("CREATION_MESSAGE");
			if (disablePolicyMessage.length() > 0) {
				status += " " + disablePolicyMessage;
				prop.setProperty("CREATION_MESSAGE", status);
				if (!disablePolicyStatusMap.isEmpty()) {
					ArrayList disablePolicyDetails = new ArrayList();
					CommonUtil.getAttributeModified(disablePolicyStatusMap,
							disablePolicyDetails, rb);
					propList.addAll(disablePolicyDetails);
				}
			}
			// The delayed-task notice is appended directly with no separator.
			if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
				status += rb.getString("admp.mgmt.delayed_task.audit_msg");
				prop.setProperty("CREATION_MESSAGE", status);
			}
			if (toAudit != null) {
				Properties propToAud = new Properties();
				if (toAudit.getProperty("TEMPLATE_NAME") != null) {
					propToAud = new Properties();
					propToAud
							.put("ATTRIB_LDAP_NAME",
									rb
											.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
					propToAud.put("ATTRIB_VALUE", toAudit
							.getProperty("TEMPLATE_NAME"));
					propList.add(propToAud);
				}
				if (toAudit.getProperty("ORCHESTRATION_TEMPLATE_NAME") != null) {
					propToAud = new Properties();
					propToAud
							.put("ATTRIB_LDAP_NAME",
									rb
											.getString("admp.auto.mgmt_profile.orchestration_template"));
					propToAud.put("ATTRIB_VALUE", toAudit
							.getProperty("ORCHESTRATION_TEMPLATE_NAME"));
					propList.add(propToAud);
				}
			}
			// Photo attributes - replace the file path with a cached copy for the audit
			for (int i = 0; i < customList.size(); i++) {
				// Only files that exist are cached. Other values are audited as given.
				Hashtable hashProps = (Hashtable) customList.get(i);
				String ldapName = (String) hashProps.get("ATTRIB_LDAP_NAME").toString();
				if (ldapName.equalsIgnoreCase("thumbnailPhoto")|| ldapName.equalsIgnoreCase("exchangePhoto") 
						|| ldapName.equalsIgnoreCase("thumbnailLogo") || ldapName.equalsIgnoreCase("photo") || ldapName.equalsIgnoreCase("jpegPhoto")) {
					String photoPath = hashProps.get("ATTRIB_VALUE").toString();
					File photoFile = new File(photoPath);
					if (photoFile.exists()) {
						File auditPhoto = UserPhotoMgmtUtil.cachePhotoFileForAudit(photoFile);
						hashProps.put("ATTRIB_VALUE", auditPhoto.getCanonicalPath());
					}
				}

			}
			// Restores the user's original accountExpires text in the audit when the stored AD
			// value matches that date.
			changeAccountExpiryADValueToUserValue(propList,userAccountExpiryValue);
			// Auditing runs only on this licensed branch, using the final message after every
			// follow-up step.
			TechAuditAPI.getInstance().auditUserModification(loginId, rb
					.getString("admp.mgmt.csv_imp.mod_users_attribs.mgmtname.mod_user_csv"),
					objectName, domainName, propList, modifyList,winNTAttributeList, tsList, customList, prop
							.getProperty("CREATION_MESSAGE"), (Long) audit_info.get("object_id"), auditDataObj, rb);
			// The status is stored for the result page before updateUI writes it. Delayed tasks
			// are then saved under the row's audit object id.
			addRow(prop);
			setStatusProp(prop);
			addDelayedTask((Long) audit_info.get("object_id"));
		} else {
			// With the license exceeded, no write or audit call is made. The row carries the
			// licensed user count in its WARNING text.
			if (password == null) {
				password = "";
			}
			prop.setProperty("CREATION_STATUS",
					"WARNING");
			prop
					.setProperty(
							"CREATION_MESSAGE",
							MessageFormat
									.format(
											rb
													.getString("admp.mgmt.user_mgmt.cre_bulk_user.statmsg.could_not_create_license_level_exceeded"),
											LicenseMgr
													.getInstance()
													.getLicenseProperty(
															"ADMgmt",
															"NumberOfUsers")));
			prop.setProperty("CREATION_IMAGE",
					"/images/error_icon.gif");
			prop.setProperty("CREATION_MESSAGE_STYLE",
					"blacktxt1");
			prop.put("USER_INDEX", userIndex);
			prop.setProperty("userName", userName);
			prop.setProperty("logonName", samAccountName);
			prop.setProperty("password", password);
			addRow(prop);
		}
		// These audit_info keys are read by the Action loop to build notifications and
		// orchestration input.
		String objectOUName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
		// The OU is derived from the final DN, after any rename, move or policy move.
		audit_info.put("OUName", objectOUName);
		audit_info.put("password", (password != null) ? password : "");
		audit_info.put("manager", manager);
		audit_info.put("error_msg", prop.getProperty("CREATION_MESSAGE"));
		audit_info.put("send_notification", isSendNotification);
		mgmtLog.log(Level.INFO, "After User Creation");
	}

	private void setStatusProp(Properties prop) {
		statusProp = prop;
	}

	/**
	 * Returns the row's accountExpires value (ATTRIB_VALUE, falling back to ATTRIB_AND_VALUE). It
	 * returns "" when the column is absent and null when both are null.
	 */
	private String getUserAccountExpiryValue(ArrayList propList) {

		String userValue = "";
		for (int i = 0; i < propList.size(); i++) {
			Hashtable prop = (Hashtable) propList.get(i);

			// Both the attribute name and the value go through the bundle before the comparison,
			// matching the lookup in changeAccountExpiryADValueToUserValue.
			String attribName = rb.getString(prop.get(
					"ATTRIB_LDAP_NAME").toString());

			if (attribName.equalsIgnoreCase("accountExpires")) {
				userValue = prop.get("ATTRIB_VALUE") != null ? rb
						.getString(prop.get("ATTRIB_VALUE")
								.toString())
						: prop.get("ATTRIB_AND_VALUE") != null ? rb
								.getString(prop.get(
										"ATTRIB_AND_VALUE")
										.toString()) : null;
				break;
			}
		}
		return userValue;
	}

	/**
	 * Only non-numeric or empty user input is swapped back. A numeric input is already the stored
	 * AD value.
	 */
	private void changeAccountExpiryADValueToUserValue(ArrayList propList,
			String userValue) throws Exception {
		for (int i = 0; i < propList.size(); i++) {
			Hashtable prop = (Hashtable) propList.get(i);

			String attribName = rb.getString(prop.get(
					"ATTRIB_LDAP_NAME").toString());

			if (attribName.equalsIgnoreCase("accountExpires")) {
				String propValue = prop.get("ATTRIB_VALUE") != null ? rb
						.getString(prop.get("ATTRIB_VALUE")
								.toString())
						: prop.get("ATTRIB_AND_VALUE") != null ? rb
								.getString(prop.get(
										"ATTRIB_AND_VALUE")
										.toString()) : null;
				if (userValue.equals("") || (!userValue.matches("\\d+"))) {
					// The stored value must be a decimal string, because Long.parseLong throws on
					// anything else, and that exception leaves modifyObject.
					Long userExpiryValue = FcLayoutUtil
							.getADLongValueForDate(userValue);
					if (userExpiryValue.equals(Long.parseLong(propValue))) {
						prop.put("ATTRIB_VALUE", userValue);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * The text for a failed row: the localized message of a LocalizedException, else the
	 * exception's own message, or its name when it has none.
	 */
	protected String getCSVErrorText(Exception e) {
		if (e instanceof LocalizedException) {
			return ((LocalizedException) e).getMessage(rb);
		}
		return (e.getMessage() != null) ? e.getMessage() : e.toString();
	}

	/**
	 * A primary address is marked by the upper-case "SMTP:" prefix. Lower-case "smtp:" entries are
	 * secondary.
	 */
	public boolean checkPrimarySMTPAddress(ArrayList newProxyAddressList){
		if(newProxyAddressList !=null){
			String proxyAddress;
			for (Object object : newProxyAddressList) {
				proxyAddress=(String)object;
				// Entries must be strings. They are trimmed first, and the prefix test is
				// case-sensitive.
				proxyAddress=proxyAddress.trim();
				if(proxyAddress.startsWith("SMTP:"))
					return true;
				}
		}
		return false;
	}
protected void checkAndRemovePrimaryProxyAddr(Properties removeProps, Properties dnProp){
	// Without the extra flag, the primary SMTP address stays subject to the exclusion check.
	checkAndRemovePrimaryProxyAddr( removeProps, dnProp, false);
}
/**
 * Narrows the requested removals to addresses the object actually has. For example, "true" selects
 * every address. The primary SMTP address is kept unless checkNotNeedForSMTP is set or the
 * exclusion flag differs. If nothing matches, the removal is dropped altogether.
 */
protected void checkAndRemovePrimaryProxyAddr(Properties removeProps, Properties dnProp, boolean checkNotNeedForSMTP){
	try {
		ArrayList valueList = (ArrayList) removeProps.get("removeProxyAddresses");//Derived value
		ArrayList adValueList = (ArrayList) dnProp.get("proxyAddresses");//ADValue
		if(adValueList==null || adValueList.isEmpty())
			return;
		ArrayList toADList = new ArrayList();
		ArrayList msExchPoliciesExcluded = (dnProp.get("msExchPoliciesExcluded") != null) ? (ArrayList) dnProp.get("msExchPoliciesExcluded") : null;
		for(Object strObj :adValueList) {
			String adVal = (String)strObj;
			
			// the remove option is excluded for primary SMTP
			if(adVal.startsWith("SMTP") && !checkNotNeedForSMTP && msExchPoliciesExcluded != null && msExchPoliciesExcluded.get(0).equals(AddUserListener.unCheckedAutoRecipientValue)) {
				continue;
			}
				
			for(Object str :valueList) {
				String userVal = (String)str;
					// For example, AD addresses [SMTP:a@x, smtp:b@x] with a request of ["true"]
					// and the matching exclusion flag give [smtp:b@x]. Matching ignores case.
					if(userVal.equalsIgnoreCase(adVal) ||userVal.equalsIgnoreCase("true")){ // ADValue is trimmed, userVal always User entered
						toADList.add(adVal);
					}
				}
		}
		if(!toADList.isEmpty())
			removeProps.put("removeProxyAddresses", toADList);
		else
			removeProps.remove("removeProxyAddresses");
	}catch(Exception e) {
		e.printStackTrace();
	}
}

/**
 * Replaces removeMemberOf with the object's current groups minus the unauthorized ones. This
 * happens only when some groups are unauthorized. Otherwise the original "true" value stays in
 * place.
 */
protected void removeUnAuthorizedGroups(Properties removeProps, Properties dnProp, Long loginId, String domainName, Long actionId){
	try {
		ArrayList adValueList = (ArrayList) dnProp.get("memberOf");
		if(adValueList==null || adValueList.isEmpty())
			return;
		ArrayList dnList = new ArrayList();
		// Each memberOf entry is a table, and only its distinguishedName is kept for the
		// authorization check.
		for (Object dnHashObj : adValueList) {
			Hashtable dnHash=(Hashtable) dnHashObj;
			dnList.add(dnHash.get("distinguishedName"));
		}
		HashMap ouAndExcludeMapForAction = null;
		if (actionId != null) {
			Boolean isOUDelegationEnabled = Boolean
					.parseBoolean(ADSMPersUtil
							.getSyMParameter("OU_BASED_DELEGATION"));
			if (isOUDelegationEnabled) {
				ouAndExcludeMapForAction = HelpdeskUtil
						.getDelegatedOUAndExcludeMapForAction(domainName,
								actionId, authObject);
    		}
		}
        // The check uses the cross-forest scope. Without OU delegation or an action id, the
        // delegation map passed on is null.
        ArrayList unAuthList = GroupHandler.getUnAuthorisedGroups(domainName, loginId, dnList, "cross-forest", false, false, ouAndExcludeMapForAction);
        if( unAuthList != null && !unAuthList.isEmpty()){
            dnList.removeAll(unAuthList);
            removeProps.put("removeMemberOf",dnList);
    	}
	}catch(Exception e) {
		e.printStackTrace();
	}
}

/**
 * Removal options are ignored unless their column was selected in the import.
 */
protected void checkRemovePropsSelected(Properties removeProps) {
	// A null validSelected leaves both removal options in place.
	if (this.validSelected != null) {
		boolean valuePresent = false;
		if (removeProps.containsKey("removeMemberOf")) {
			for (String selectedLdap : this.validSelected) {
				if (selectedLdap
						.equalsIgnoreCase("removeMemberOf")) {
					valuePresent = true;
					break;
				}
			}
			if (!valuePresent)
				removeProps.remove("removeMemberOf");
		}
		valuePresent = false;
		if (removeProps
				.containsKey("removeProxyAddresses")) {
			for (String selectedLdap : this.validSelected) {
				if (selectedLdap
						.equalsIgnoreCase("removeProxyAddresses")) {
					valuePresent = true;
					break;
				}
			}
			if (!valuePresent)
				removeProps
						.remove("removeProxyAddresses");
		}
	}

}

/**
 * Expands macros in removal addresses from the row's values. "true" (remove all) is kept as it is.
 */
protected void fillProxyAddrMacroValues(Properties removeProps,
		ArrayList valueList, String samAccountName, String userName,
		ArrayList customList) {
	try {
		ArrayList filledList = new ArrayList();
		ArrayList proxyValList = (ArrayList) removeProps
				.get("removeProxyAddresses");
		if (proxyValList == null || proxyValList.isEmpty())
			return;
		for (Object strObj : proxyValList) {
			String proxyVal = (String) strObj;
			if (proxyVal.equalsIgnoreCase("true")) {
				filledList.add("true");
			} else {
				// Macros are expanded with the generated sAMAccountName and name, so a pattern can
				// name the object's own address.
				String filledValue = FormatClientUtil.getFormatValue(domainName,
						proxyVal, valueList, samAccountName, userName,
						customList);
				filledList.add(filledValue);
			}
		}
		removeProps.put("removeProxyAddresses", filledList);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Worker thread for the non-8006 path. It processes rows in order, then runs the AD sync, G Suite
 * sync, password cleanup, audit save, orchestration, notifications and custom actions.
 */
private class Action extends Thread {
	/**
	 * The listener whose rows this thread processes. It receives the audit id and the completion
	 * and error state.
	 */
	private CSVUserListener modifyUserListener;
	private String hostId;
	private Integer objectId;
	private String objType;

	public Action(CSVUserListener modifyUserListener, String hostId) {
		this.modifyUserListener = modifyUserListener;
		this.hostId = hostId;
		// The subclass type decides the object id and type that both this thread and the listener
		// use for audit and notification.
		if (modifyUserListener instanceof CSVComputerListener) {
			objectId = 3;
			objType = "computer";
		} else if (modifyUserListener instanceof CSVContactListener) {
			objectId = 4;
			objType = "contact";
		} else if (modifyUserListener instanceof CSVGroupListener) {
			objectId = 2;
			objType = "group";
		} else if (modifyUserListener instanceof CSVOUListener) {
			objectId = 5;
			objType = "ou";
		} else {
			objectId = 1;
			objType = "user";
		}
		CSVUserListener.this.objectId = this.objectId;
		CSVUserListener.this.objType = this.objType;
	}

	@Override
	public void run() {
		try {
			DataObject auditDataObj = CommonUtil.getPersistence()
					.constructDataObject();
			String moduleName = "";
			boolean isSSP_API_request = false;
			boolean isAutomation = false;
			Long requestMode = -1L;

			// A workflow job reads its request type to pick the module name. Type 1 also sends
			// automation delegation into modifyObject through requestMode.
			if (mode == "admp.common.text.workflow" && requestId != null) {
				requestMode = WorkFlowUtil.getWorkFlowType(requestId);
				if (requestMode.longValue() == 2L) {
					moduleName = rb
							.getString("admp.workflow.listrequest.request_mode.ssp_api_request");
					isSSP_API_request = true;
				} else if (requestMode.longValue() == 3L) {
					moduleName = rb
							.getString("admp.workflow.listrequest.request_mode.rest_api_request");
				} else if (requestMode.longValue() == 1L) {
					moduleName = rb
							.getString("admp.auto.automation.heading.automation");
					isAutomation = true;
				} else if (requestMode.longValue() == 0L) {
					moduleName = rb
							.getString("admp.home.feature.heading.workflow");
				}
			} else if (mode == "admp.common.text.orchestration") {
				moduleName = mode;
			}
			Long audit_id = -1L;
			// The request id is recorded with the audit when the job came from a request.
			if (isSSP_API_request || requestId != null) {
				audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId,
						reportId, auditDataObj, rb, moduleName, requestId);
			} else {
				audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId,
						reportId, auditDataObj, rb, moduleName);
			}

			// The license state and the custom attribute table are read once for the whole job,
			// not per row.
			boolean isLicenseExceeded = CommonUtil
					.isLicenseExceeded("userMgmt");

			Properties p = HDTDomainHandler.getConfiguredValues(domainName,
					loginId);
			String defaultNamingContext = p
					.getProperty("DEFAULT_NAMING_CONTEXT");
			Hashtable customAttributesList = AddUserHandler.getInstance()
					.getCustomAttributesList(userCreationID);
			Hashtable resultList = new Hashtable();
			ArrayList<Long> auditObjectIdList = new ArrayList();
			ArrayList<String> objectOUList = new ArrayList();
			HashMap<Long, String> objectIdWithOU = new HashMap();
			LinkedHashMap<String, String> guidOUNameMap = new LinkedHashMap<String, String>();
			
			GSuiteDetails=GoogleAppMgmtHandler.getGSuiteDetailsForCache();
			for (Hashtable hashtable : userDetailsList) {
				// After stop is set, the remaining rows are skipped but still iterated, and the
				// post-loop steps run as normal.
				if (!stop) {
					Hashtable audit_info = new Hashtable();
					audit_info.put("audit_id", audit_id);
					modifyObject(defaultNamingContext, hashtable,
							customAttributesList, isLicenseExceeded,
							audit_info, auditDataObj, requestMode);
					HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,
							rb);

					String errorMsg = (audit_info
							.get("error_msg") != null) ? audit_info
							.get("error_msg").toString()
							.toLowerCase()
							: "";
					// Only rows marked for notification add their object id and GUID-to-OU entry
					// to the notification and orchestration inputs.
					boolean sendNotification=(audit_info
							.get("send_notification") != null) 
							? (Boolean) audit_info.get("send_notification"):false;
					
					Long objectId = (Long) audit_info.get("object_id");

					if (sendNotification) {
						auditObjectIdList.add(objectId);
						String objectGUID = (String) audit_info.get("object_guid");
						String ouName = (String) audit_info
								.get("OUName");
						guidOUNameMap.put(objectGUID, ouName);
								
					}

					// collect manager and password per object for the notification
					Hashtable<String, String> managerAndPwd = new Hashtable<String, String>();
					managerAndPwd
							.put(
									"password",
									(audit_info.get("password") != null) ? (String) audit_info
											.get("password")
											: "");
					managerAndPwd
							.put(
									"manager",
									(audit_info.get("manager") != null) ? (String) audit_info
											.get("manager")
											: "");
					// Results are keyed by object name, so two rows naming the same object keep
					// only the later manager and password.
					resultList.put(audit_info.get("objectName"),
							managerAndPwd);
					String ouName = (String) audit_info
							.get("OUName");
					if (!objectOUList.contains(ouName)) {
						objectOUList.add(ouName);
					}
					objectIdWithOU.put(objectId, ouName);

					// Cross-domain group buffers are per object and must be cleared before the
					// next row.
					otherDomainGroups = new Hashtable();
					toBeRemovedGroups = new Hashtable();

				}
			}
			// Directory data is refreshed once after all rows, before the G Suite sync and the
			// password cleanup.
			performADSync();
			// The sync runs synchronously on this thread through run(), not start().
			if(emailVsGuidMap.size()>0){
				ADGAppsSyncThread gapps = new ADGAppsSyncThread(loginId, rb, emailVsGuidMap, GSuiteDetails);
				 gapps.run();
			}
			boolean savePassword = PasswordUtil.getSavePasswordValue();
			
			// When passwords are not to be kept, they are cleared from the stored layout after
			// processing. If the CSV had passwords, the layout is first copied to a temp table.
			if (savePassword != true) {
				if (csvHasPwd)
				{
					String tempTableName = AddUserHandler.getInstance()
							.createBulkUserLayoutTempTable(userCreationID); // creates temp table and fills required columns
					AddUserHandler.getInstance()
							.copyIntoBulkUserLayoutTempTable(userCreationID,
									null, tempTableName);
				}
				AddUserHandler.getInstance().clearPwdForBUM(userCreationID); // executed only if savePassword is false
			}
			modifyUserListener.setAuditId(audit_id);
			// Completion is flagged before the audit is saved and the triggers run. This releases
			// stop() and controlUI() as soon as the rows are done.
			modifyUserListener.isCompleted = true;
			// The audit rows built per row are persisted in one update after completion is
			// flagged.
			CommonUtil.getPersistence().update(auditDataObj);
			// An orchestration job does not start another orchestration trigger.
			if (mode != "admp.common.text.orchestration") {
				sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: "+reportId+" :: 1007");
				OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditDataObj, auditObjectIdList, guidOUNameMap, objectId, resultList, loginId, reportId, domainName, rb);
				orchestrationTrigger.start();
			}
			ObjectClass objectClass = null;
			Integer attribStartRange = null;
			Integer attribEndRange = null;
			objectClass = DirectoryObjectAPI.getInstance().getObjectClass(this.objectId);
			attribStartRange = objectClass.getStartRange();
			attribEndRange = objectClass.getEndRange();
			// validSelected must be non-null here, since Arrays.asList throws on a null array.
			FcLayoutViewHandler.getAttributeDetailsForBulkTables(new HashSet<>(Arrays.asList(validSelected)), attribStartRange, attribEndRange, true);
			// Notifications and custom actions get the object ids collected in the loop together
			// with the OU list and map.
			triggerNotification(auditDataObj, auditObjectIdList, objectId,resultList, loginId, reportId, domainName, rb, ((CSVUserListener) modifyUserListener).resultAttributeList, objectOUList, objectIdWithOU, reqTaskId);
			triggerCustomAction(auditObjectIdList, objectId, loginId,
					reportId, domainName, rb, objectOUList);
		} catch (Exception e) {
			mgmtLog.log(Level.SEVERE, "Native Exception : " + e.getMessage());
			// On failure the job is still marked complete, so waiting callers do not block
			// forever.
			modifyUserListener.isCompleted = true;
			// The message is kept for the caller, and "" is stored when the exception has none.
			modifyUserListener.errorMessage = (e.getMessage() != null) ? e
					.getMessage() : "";
			e.printStackTrace();
		}

	}
}

/**
 * Removes columns the technician did not select. The index is stepped back after each removal so
 * no entry is skipped. A selected column with a MODIFY_ID is checked against delegation, except in
 * workflow or orchestration mode. The first unauthorized column throws and aborts the row.
 */
public void removeUnAuthorizedProps(ArrayList propList) throws Exception {
	if (this.validSelected != null) {
		ArrayList<String> selectedProps = new ArrayList<String>();
		for (String string : this.validSelected) {
			selectedProps.add(string);
		}
		for (int i = 0; i < propList.size(); i++) {
			Hashtable hash = (Hashtable) propList.get(i);
			String ldapName = (String) hash
					.get("ATTRIB_LDAP_NAME");

			// Names are compared ignoring case, so a selected "Mail" keeps an entry named "mail".
			if (CommonUtil.containsIgnoreCaseArrayList(selectedProps, ldapName)) {// checking values exist or not by its ignorecase
				Long actionId = (Long) hash
						.get("MODIFY_ID");
				boolean isAuthorized = false;
				if (mode != "admp.common.text.workflow" && actionId != null 
						&& mode != "admp.common.text.orchestration")
				{
					Boolean isOUDelegationEnabled = Boolean
							.parseBoolean(ADSMPersUtil
									.getSyMParameter("OU_BASED_DELEGATION"));
					// With no container known, because no lookup ran, the domain-level check
					// against domainVsIds applies even when OU delegation is on.
					if(ouDN!=null && isOUDelegationEnabled){
						HashMap ouAndExcludeMapForAction = HelpdeskUtil
						.getDelegatedOUAndExcludeMapForAction(domainName,
								actionId, authObject);
						// An empty delegation map for the action counts as authorized.
						if(ouAndExcludeMapForAction != null && ((ouAndExcludeMapForAction.isEmpty()|| HelpdeskUtil.isAuthorizedObject(ouDN, ouAndExcludeMapForAction, true)))){
							isAuthorized = true;
						}
					}
					else {
						// This branch also covers OU delegation being off and a known container.
						isAuthorized= ClientUtil.checkAuthorization(domainVsIds,
								domainName, actionId.longValue());
					}
					if (!isAuthorized) {
						throw new Exception(
								rb
										.getString("client.csv.CSVUserListener.the_attribute")
										+ " "
										+ ldapName
										+ " "
										+ rb
												.getString("client.csv.CSVUserListener.is_not_authorized_for_this_user"));
	
					}
				}
			} else {
				mgmtLog.log(Level.INFO, "Unchecked Attribute in proplist : "
						+ ldapName);
				propList.remove(i);
				i--;
			}
		}
	}

}

/**
 * Removes only the first value entry whose name matches each custom attribute, ignoring case.
 */
public void removeCustomAttribsFromProps(ArrayList customList, ArrayList valueList) throws Exception {
	for (int i = 0; i < customList.size(); i++) {
		Hashtable hash = (Hashtable) customList.get(i);
		String ldapName = (String) hash.get("ATTRIB_LDAP_NAME");
		for (int j = 0; j < valueList.size(); j++) {
			Hashtable prop = (Hashtable) valueList.get(j);
			String propLdapName = (String) prop
					.get("ATTRIB_LDAP_NAME");
			if (ldapName.equalsIgnoreCase(propLdapName)) {
				valueList.remove(j);
				break;
			}
		}
	}
}

@Override
public void addRow(Properties prop) {
	// The status is persisted through the handler before the UI line is written, so the result
	// page can read every row.
	AddUserHandler.getInstance().updateCreationStatus(rb, prop);
	updateUI(prop);
}

/**
 * Writes at most 25 buffered lines and discards the rest. It runs when the output is available
 * again.
 */
protected void updateOutList() {
	if (updateList.size() > 0) {
		mgmtLog.log(Level.INFO, "Modify CSV Update Count : "
				+ updateList.size());
		// Each buffered line is flushed on its own.
		for (int i = 0; i < updateList.size() && i < 25; i++) {
			out.write((String) updateList.get(i));
			out.flush();
		}
		updateList.clear();
	}
}

/**
 * Only the first 25 rows are written in full. After that only the running count is sent. When the
 * output is unavailable or the job is done, the line is buffered instead.
 */
protected void updateUI(Properties prop) {
	Long userIndex = (Long) prop.get("USER_INDEX");
	updatedCount++;
	String message = "<script> updateUI('" + escapeForScriptString(userIndex.toString()) + "','"
			+ escapeForScriptString(prop.getProperty("CREATION_MESSAGE")) + "','"
			+ escapeForScriptString(prop.getProperty("CREATION_STATUS")) + "')</script>";

	// Lines go straight to the browser only while the writer is healthy and the job is still
	// running. Otherwise they are buffered for updateOutList.
	if ((out != null && !out.checkError()) && !isCompleted()) {
		updateOutList();
		if (updatedCount <= 25) {
			out.write(message);
		}
		out.write("<script>updateCount(" + updatedCount + ")</script>");
		out.flush();// important
	} else {
		updateList.add(message);
	}
}

private static String escapeForScriptString(String value) {
	// A null value is written as the text "null" through String.valueOf.
	String text = String.valueOf(value);
	StringBuilder sb = new StringBuilder(text.length() + 16);
	for (int i = 0; i < text.length(); i++) {
		char c = text.charAt(i);
		if (c == '\\') {
			sb.append("\\\\");
		} else if (c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
				|| c == '/' || c < 0x20 || c == '\u2028' || c == '\u2029') {
			sb.append(String.format("\\u%04x", (int) c));
		} else {
			sb.append(c);
		}
	}
	return sb.toString();
}

public void resetCount() {
	// A new list is made instead of clearing, so anyone holding the old list keeps its contents.
	updatedCount = 0;
	updateList = new ArrayList();

}

protected void reloadUI() {
	try {
		// The browser is sent to the result page only when the job is done and the writer has no
		// error.
		if ((out != null && !out.checkError()) && isCompleted()) {
			out
					.write("<script>CreateAndSubmitForm('CSVUserModification.do?methodToCall=bulkUser&selectedTab=admin&operation=ShowResult','','')</script>");
			out.flush();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Blocks the request thread until the job completes, writing progress through out. The poll
 * interval starts at 700 ms and drops to 200 ms after the first wait. The writer is detached at
 * the end.
 */
@Override
public void controlUI(PrintWriter o) {
	// A job that is already done returns at once, without attaching the writer or reloading the
	// page.
	if (isCompleted())
		return;
	this.out = o;
	while (!isCompleted()) {
		try {
			// sleepMillis is the inherited interval and stays at 200 once lowered.
			Thread.sleep(sleepMillis);
			if (sleepMillis == 700) {
				sleepMillis = 200;
			}
		} catch (Exception e) {
			e.printStackTrace();
			out
					.write(MessageFormat
							.format(
									rb
											.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred_message"),
									e.getMessage()));
		}
	}
	// Buffered lines are flushed only when the writer is still healthy after completion.
	boolean check = true;
	try {
		if ((out != null && !out.checkError()) && isCompleted()) {
			check = true;
		} else {
			check = false;
		}
	} catch (Exception e) {
		check = false;
		e.printStackTrace();
	}
	if (check) {
		try {
			updateOutList();
			if (out != null)
				out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	reloadUI();
	// Detaching the writer makes any later updateUI call buffer its line instead of writing.
	this.out = null;
}

/**
 * The first SEVERE error returns at once with only that message. Warnings and invalid groups are
 * concatenated into a WARNING. With neither, the result is SUCCESS.
 */
public Properties getBulkUserErrorMessage(String domainName,String searchString,ArrayList groupList,NativeError errHdlr,String userName, String distinguishedName) {
	Properties statusProps = new Properties();
	
	StringBuilder messageBuilder = new StringBuilder();
	String message = null;
	String errorSeverity = null;
	// The error holder must be non-null. Hashtable order decides which SEVERE entry is found
	// first.
	Hashtable errors = errHdlr.getErrors();

	if (errors != null) {
		Enumeration e = errors.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			message = errHdlr.getErrorMessage(key, rb);
			errorSeverity = errHdlr.getSeverityLevel(key);
			if (errorSeverity != null
					&& errorSeverity.equals("SEVERE")) {
				statusProps.setProperty("CREATION_STATUS",
						errorSeverity);
				statusProps.setProperty("CREATION_MESSAGE",
						message);
				
				statusProps.setProperty("CREATION_IMAGE",
						"/images/error_icon.gif");
				statusProps
						.setProperty("CREATION_MESSAGE_STYLE",
								"redtxtbold");
				return statusProps;
			} else {
				// Non-severe messages are joined with no separator.
				messageBuilder.append(message);
			}
		}
	}
	// Invalid groups from the inherited list are joined with ", ". For example, [G1, G2] with no
	// warnings gives a WARNING whose text starts with a space and then the formatted message.
	if(invalidGroups!=null && invalidGroups.size()!= 0){
	StringBuilder invalidGroupsStr = new StringBuilder("");
	for(int index=0;index<invalidGroups.size();index++)
	{
			if (index > 0) {
		invalidGroupsStr.append(", ");
			}
			invalidGroupsStr.append(invalidGroups.get(index));
	}
	
	messageBuilder.append(" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.error_str.error_invalid_groups"),
			invalidGroupsStr.toString()));
	
	}
	if (messageBuilder.length() > 0) {
		statusProps.setProperty("CREATION_STATUS",
				"WARNING");
		statusProps.setProperty("CREATION_MESSAGE",
				messageBuilder.toString());
		statusProps.setProperty("CREATION_IMAGE",
				"/images/alert.gif");
		statusProps.setProperty("CREATION_MESSAGE_STYLE",
				"greentxtbold");
	} else {
		statusProps.setProperty("CREATION_STATUS",
				"SUCCESS");
		statusProps.setProperty("CREATION_MESSAGE",
				rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
		statusProps.setProperty("CREATION_MESSAGE_STYLE",
				"greentxtbold");
	}
	return statusProps;
}

protected boolean checkSelected(String attributeName) {
	boolean result = false;

	// Matching ignores case and scans the whole array, so duplicates do not matter.
	if (this.validSelected != null) {
		for (int i = 0; i < this.validSelected.length; i++) {
			if (attributeName.equalsIgnoreCase(this.validSelected[i])) {
				result = true;
			}
		}
	}

	return result;
}

/**
 * Columns used for matching are never written back.
 */
@Override
protected boolean canUpdate(String attributeName) {
	if (this.validSelectedValues != null) {
		for (int k = 0; k < this.validSelectedValues.length; k++) {
			if (this.validSelectedValues[k].equalsIgnoreCase(attributeName)) {
				return false;
			}
		}
	}
	return true;
}

// Sends the modification details to the log forwarder
protected void sendSysLogs(Hashtable logProps, Integer reportActionId,
		String status, String objTitle, AdventNetResourceBundle rb) {
	try {
		// The report's ACTION_ID picks the action details whose category and name open the
		// forwarded message.
		DataObject reportObj = CategoryHandler.getReportDetails(reportActionId);
		Long reportActId = (Long) reportObj.getFirstRow("ADSMReports").get(
				"ACTION_ID");
		Properties actionDetails = HDTAuditUtil.getActionDetails(reportActId);
		JSONObject syslogMessage = new JSONObject();
		syslogMessage.put("ACTION",
				rb.getString((String) actionDetails.get("ACTION_CATEGORY")));
		syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), rb
				.getString((String) actionDetails.get("ACTION_NAME")));
		syslogMessage.put(objTitle, logProps.get("userName"));
		syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"),
				logProps.get("domainName"));

		ArrayList groupList = (ArrayList) logProps.get("groupList");
		// The group list must be present in logProps, because isEmpty is called on it directly.
		if (!(groupList.isEmpty())) {
			syslogMessage.put("memberOf", groupList.toString());
		}
		String attribName = "";
		String attribValue = "";
		ArrayList propList = (ArrayList) logProps.get("propList");
		if (propList != null) {
			for (int i = 0; i < propList.size(); i++) {
				Hashtable prop = (Hashtable) propList.get(i);
				attribName = prop.get("ATTRIB_LDAP_NAME")
						.toString();
				attribValue = prop.get("ATTRIB_VALUE")
						.toString();
				// Password values are masked. Other values are escaped for the audit report and
				// then de-escaped before sending.
				if (attribName.equalsIgnoreCase("password")) {
					attribValue = CommonUtil.getMaskValue();
				} else {
					attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
					attribValue = CommonUtil.htmlDeEscape(attribValue);
				}

				// Entries are keyed by LDAP name, so a later list's entry with the same name
				// replaces an earlier one in the message.
				syslogMessage.put(attribName, attribValue);
			}
		}
		ArrayList modifyList = (ArrayList) logProps.get("modifyList");
		if (modifyList != null) {
			for (int i = 0; i < modifyList.size(); i++) {
				Hashtable prop = (Hashtable) modifyList.get(i);
				attribName = prop.get("ATTRIB_LDAP_NAME")
						.toString();
				attribValue = prop.get("ATTRIB_VALUE")
						.toString();
				attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
				attribValue = CommonUtil.htmlDeEscape(attribValue);
				syslogMessage.put(attribName, attribValue);
			}
		}
		ArrayList winNTAttributeList = (ArrayList) logProps
				.get("winNTAttributeList");
		if (winNTAttributeList != null) {
			for (int i = 0; i < winNTAttributeList.size(); i++) {
				Hashtable prop = (Hashtable) winNTAttributeList.get(i);
				attribName = prop.get("ATTRIB_LDAP_NAME")
						.toString();
				attribValue = prop.get("ATTRIB_VALUE")
						.toString();
				attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
				attribValue = CommonUtil.htmlDeEscape(attribValue);
				syslogMessage.put(attribName, attribValue);
			}
		}
		ArrayList tsList = (ArrayList) logProps.get("tsList");
		if (tsList != null) {
			for (int i = 0; i < tsList.size(); i++) {
				Hashtable prop = (Hashtable) tsList.get(i);
				attribName = prop.get("ATTRIB_LDAP_NAME")
						.toString();
				attribValue = prop.get("ATTRIB_VALUE")
						.toString();
				attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
				attribValue = CommonUtil.htmlDeEscape(attribValue);
				syslogMessage.put(attribName, attribValue);
			}
		}
		ArrayList customList = (ArrayList) logProps.get("customList");
		if (customList != null) {
			for (int i = 0; i < customList.size(); i++) {
				Hashtable prop = (Hashtable) customList.get(i);
				attribName = prop.get("ATTRIB_LDAP_NAME")
						.toString();
				attribValue = prop.get("ATTRIB_VALUE")
						.toString();
				attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
				attribValue = CommonUtil.htmlDeEscape(attribValue);
				syslogMessage.put(attribName, attribValue);
			}
		}
		// The troubleshooting link text is removed from the status before it is forwarded.
		if (status
				.contains(rb
						.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))) {
			status = status
					.replace(
							rb
									.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"),
							"");
		}
		syslogMessage
				.put(rb.getString("admp.common.text.status"), status);
		if (logProps.get("technicianName") != null) {
			syslogMessage.put("TechnicianName", logProps.get("technicianName"));
		} else {
			syslogMessage.put("TechnicianName", "");
		}
		// Any failure in building or sending is printed and not passed on.
		LogForwarderAPI.getInstance().sendMessage(syslogMessage);
	} catch (Exception e) {
		e.printStackTrace();
	}

}

public void triggerNotification(DataObject auditDataObj,
		ArrayList<Long> auditObjectIdList, Integer objectId,
		Hashtable resultList, Long loginId, Integer reportId,
		String domainName, AdventNetResourceBundle rb, ArrayList viewColumnList,ArrayList objectOUList, HashMap<Long, String> objectIdWithOU) {
	// The shorter form passes no request task id.
	triggerNotification(auditDataObj, auditObjectIdList, objectId, resultList, loginId, reportId, domainName, rb, viewColumnList,objectOUList, objectIdWithOU,null);
}
public void triggerNotification(DataObject auditDataObj,
		ArrayList<Long> auditObjectIdList, Integer objectId,
		Hashtable resultList, Long loginId, Integer reportId,
		String domainName, AdventNetResourceBundle rb, ArrayList viewColumnList,ArrayList objectOUList, HashMap<Long, String> objectIdWithOU, Long reqTaskId) {
	MgmtNotificationListener notifyListener = new MgmtNotificationListener();

	// The listener's requestId field is forwarded, not a parameter of this method.
	notifyListener.triggerNotification(auditDataObj, auditObjectIdList,
			objectId, resultList, loginId, reportId, domainName, rb,
			requestId, objectOUList, objectIdWithOU, viewColumnList, null, reqTaskId);

}

public void triggerCustomAction(ArrayList<Long> auditObjectIdList,
		Integer objectId, Long loginId, Integer reportId,
		String domainName, AdventNetResourceBundle rb,
		ArrayList objectOUList) {
	// The custom actions run on their own thread, so this returns at once.
	new CustomActionTrigger(auditObjectIdList, objectId, null, loginId,
			reportId, domainName, rb, objectOUList).start();

}

public Integer getReportId() {
	return this.reportId;
}
/**
 * When groups are being removed (unless the only removal value is "false"), the primaryGroupID
 * entry is moved from propList into removeProps. The primary group's DN is also taken out of
 * groupList, so it is not re-added. Only the first such entry is handled.
 */
protected void updatePrimaryGroupInfo(ArrayList<Hashtable> propList, ArrayList<String> groupList, Properties removeProps,boolean removeMemberOf) {
	if(removeProps.containsKey("removeMemberOf") ||removeMemberOf){
		ArrayList<String> removeList = (ArrayList) removeProps.get("removeMemberOf");
		if((removeList != null && !removeList.isEmpty())||removeMemberOf){
			// A single "false" removal value with no clear-all flag leaves the primary group entry
			// in propList.
			boolean proceed = Boolean.TRUE;
			if(!removeMemberOf && (removeList.size()==1 && DomainUtil.containsEqualIgnoreCase(removeList, "false"))){
				proceed = Boolean.FALSE;
			}
			if(proceed){
				Iterator propItr = propList.iterator();
				while(propItr.hasNext()){
					Hashtable ldapProp = (Hashtable) propItr.next();
					if(((String)ldapProp.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("primaryGroupID")){
						String valueStr = (String) ldapProp.get("ATTRIB_VALUE");
						// The RID is resolved to a group. If none is found, the entry is still
						// moved into removeProps but no pgDN is recorded.
						Properties properties = GroupHandler.getGroupDetailsFromRID(valueStr, domainName);
						if(properties != null){
							String groupDN = properties.getProperty("Distinguished_Name");
							ArrayList<String> pgList = new ArrayList<String>();
							pgList.add(groupDN);
							groupList.remove(groupDN);
							removeProps.put("pgDN", pgList);
						}
						removeProps.put("primaryGroupID", ldapProp);
						propItr.remove();
						break;
					}
				}
			}
			
		}
	} 
}
public Properties getStatusProp() {
	// Holds the status of the last row that reached the licensed branch, or null before any such
	// row.
	return statusProp;
}
public void setToAudit(Properties toAudit) {
	// Template names and the modify_by marker in these properties are read by modifyObject when it
	// builds the audit and the no-changes message.
	this.toAudit = toAudit;
}
}

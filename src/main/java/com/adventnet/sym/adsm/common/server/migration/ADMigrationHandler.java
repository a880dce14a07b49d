package com.adventnet.sym.adsm.common.server.migration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Common state and steps of a directory migration run: the source and target of the run, the
 * object being worked on, name updates for conflicting objects, password and UPN updates after a
 * move, and the audit entries. Subclasses do the actual export, move and import.
 */
public abstract class ADMigrationHandler {

	/**
	 * Keys of the migration options sent by the migration screens in "checkboxdata".
	 */
	protected static final String roamProKey = "roamingProfile";
	protected static final String migrateSIDKey = "MigrateSid";
	protected static final String migrateSIDNatively = "migrateSIDNatively";
	protected static final String userRightsKey = "userRights";
	protected static final String migAssociatedKey = "migrateAssociated";
	protected static final String upPrevMigKey = "updatePreviousObjects";
	protected static final String migrateGrpSidKey = "MigrateGrpSid";
	protected static final String copyGrpMembersKey = "copyGrpMembers";
	protected static final String fixGroupMembershipKey = "fixGroupMembership";

	private static final Logger LOGGER = Logger.getLogger(ADMigrationHandler.class.getName());

	protected boolean isInterForestMigration;
	protected long loginId;
	protected long migrationId;
	protected String sourceDomain;
	protected String targetDomain;
	protected String targetOU;
	/**
	 * Both are "" until the constructor looks them up, and they stay "" when no domain controller
	 * is known.
	 */
	protected String sourceServer = "";
	protected String targetServer = "";
	protected JSONObject checkBoxData;
	protected AdventNetResourceBundle rb;

	/** Result of the current object; rebuilt by setInput. */
	protected Properties result = new Properties();
	/** The object given by the last setInput call. */
	protected Properties input = new Properties();
	protected ArrayList<String> ouDNList = new ArrayList<String>();
	protected String objectDN = "";
	protected String conflictAttribute = "";
	protected String associatedMigration = "";
	public String objectName = "";

	protected ADMigrationHandler(boolean isInterForestMigration, long loginId, long migrationId, String sourceDomain,
			String targetDomain, String targetOUDN, JSONObject checkBoxData, AdventNetResourceBundle rb) {
		this.isInterForestMigration = isInterForestMigration;
		this.loginId = loginId;
		this.migrationId = migrationId;
		this.sourceDomain = sourceDomain;
		this.targetDomain = targetDomain;
		// A null OU or null option data is replaced, so the later isEmpty and lookups do not meet
		// null.
		this.targetOU = (targetOUDN != null) ? targetOUDN : "";
		this.checkBoxData = (checkBoxData != null) ? checkBoxData : new JSONObject();
		this.rb = rb;
		// This runs after loginId is set, because getFirstDC passes loginId to the domain lookup.
		this.sourceServer = getFirstDC(sourceDomain);
		this.targetServer = getFirstDC(targetDomain);
	}

	/**
	 * The first configured domain controller of the domain, or "" when none is known.
	 */
	private String getFirstDC(String domainName) {
		try {
			// Any failure is logged, and the method falls back to "".
			Properties domainProps = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			ArrayList dcList = (ArrayList) domainProps.get("DOMAIN_CONTROLLER_LIST");
			if (dcList != null && !dcList.isEmpty()) {
				return String.valueOf(dcList.get(0));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to get the domain controller of " + domainName);
			e.printStackTrace();
		}
		return "";
	}

	public abstract Properties exportUser();

	public abstract Properties exportGroup();

	public abstract Properties exportContact();

	public abstract Properties exportGPO();

	public abstract Properties migrateUser();

	public abstract Properties migrateGroup();

	public abstract Properties migrateContact();

	public abstract Properties migrateGPO();

	public abstract String createGPOMigrationTable();

	protected abstract ArrayList<Hashtable> getUserCustomAuditList();

	protected abstract ArrayList<Hashtable> getGroupCustomAuditList();

	protected abstract ArrayList<Hashtable> getContactCustomAuditList();

	protected abstract ArrayList<Hashtable> getGPOCustomAuditList();

	/**
	 * Takes the object to work on next and starts a new result for it.
	 */
	public void setInput(Properties objectProp) {
		// objectProp must not be null. Missing keys give "", and the previous object's result is
		// discarded.
		input = objectProp;
		result = new Properties();
		objectDN = objectProp.getProperty("distinguishedName", "");
		objectName = objectProp.getProperty("sAMAccountName", "");
		conflictAttribute = objectProp.getProperty("conflictAttribute", "");
	}

	/**
	 * GPO input: the GPO and the target containers it is to be linked to.
	 */
	public void setInput(Properties objectProp, ArrayList<String> ouDNList) {
		setInput(objectProp);
		// A null list becomes empty.
		this.ouDNList = (ouDNList != null) ? ouDNList : new ArrayList<String>();
	}

	public void setMigrationTableInput(Long loginId, String sourceDomain, String targetDomain, Long migrationId, AdventNetResourceBundle rb) {
		this.loginId = loginId;
		this.sourceDomain = sourceDomain;
		this.targetDomain = targetDomain;
		this.migrationId = migrationId;
		this.rb = rb;
	}

	public void setAssociatedMigration(String associatedMigration) {
		this.associatedMigration = (associatedMigration != null) ? associatedMigration : "";
	}

	public String getConflictAttribute() {
		return conflictAttribute;
	}

	/**
	 * Creates the target container and any missing parents; returns the container DN to use, or
	 * null when it could not be created.
	 */
	public static String checkAndCreateParent(String domainName, String parentDN, Long loginId) {
		return MgmtUtil.checkAndCreateParent(domainName, parentDN, loginId);
	}

	/**
	 * Gives the conflicting source objects their target CN and sAMAccountName before they are
	 * migrated, so they arrive under the names chosen for the target.
	 */
	public void preMigrationNameUpdate(DataObject dataObject) {
		updateNames(dataObject, true);
	}

	/**
	 * Gives the renamed source objects whose migration failed their original names back.
	 */
	public void postMigrationNameUpdate(DataObject dataObject) {
		updateNames(dataObject, false);
	}

	private void updateNames(DataObject dataObject, boolean toTargetName) {
		try {
			if (dataObject == null || dataObject.isEmpty()) {
				return;
			}
			Iterator it = dataObject.getRows(ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				String dn = (String) r.get("DISTINGUISHED_NAME");
				String cn = (String) r.get("COMMON_NAME");
				String targetCN = (String) r.get("TARGET_CN");
				String name = (String) r.get("NAME");
				String targetSAM = (String) r.get("TARGET_SAM");
				String objectType = (String) r.get("OBJECT_TYPE");
				// Rows without a DN, a CN or a target CN are skipped.
				if (dn == null || cn == null || targetCN == null) {
					continue;
				}
				// The first literal occurrence of the CN in the DN is replaced. For example,
				// "CN=Ann,OU=Staff,DC=ex,DC=com" with CN "Ann" and target "Ann2" gives
				// "CN=Ann2,OU=Staff,DC=ex,DC=com".
				String renamedDN = dn.replaceFirst(Pattern.quote(cn), Matcher.quoteReplacement(targetCN));
				// Going to the target name starts from the original DN; going back starts from the
				// renamed DN and restores the CN and name.
				String currentDN = toTargetName ? dn : renamedDN;
				String newCN = toTargetName ? targetCN : cn;
				String newSAM = toTargetName ? targetSAM : name;
				// sAMAccountName is changed only for users and groups, and only when both names
				// are present and differ.
				boolean updateSAM = ("user".equalsIgnoreCase(objectType) || "group".equalsIgnoreCase(objectType))
						&& (targetSAM != null) && (name != null) && !targetSAM.equals(name);
				StringBuilder script = new StringBuilder();
				String server = " -Server " + PowerShellMigration.quote(sourceServer);
				if (!cn.equals(targetCN)) {
					script.append("$obj = Rename-ADObject -Identity ").append(PowerShellMigration.quote(currentDN))
					.append(" -NewName ").append(PowerShellMigration.quote(newCN)).append(" -PassThru").append(server).append(";");
				} else {
					// With the CN unchanged, the object is only fetched, so $obj still exists for
					// the sAMAccountName step.
					script.append("$obj = Get-ADObject -Identity ").append(PowerShellMigration.quote(currentDN)).append(server).append(";");
				}
				if (updateSAM) {
					script.append("Set-ADObject -Identity $obj -Replace @{sAMAccountName=").append(PowerShellMigration.quote(newSAM)).append("}").append(server).append(";");
				}
				// Each row runs its own script against the source domain, and the result is only
				// logged. An exception on any row ends the loop, so later rows are left as they
				// were.
				Properties res = PowerShellMigration.runScript(sourceDomain, loginId, migrationId, script.toString());
				LOGGER.log(Level.INFO, "Migration name update of " + currentDN + " to " + newCN + " - " + res.getProperty("statusDescription"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the password of a migrated user. Returns null when it was set, otherwise the text to add
	 * to the object's status.
	 */
	public String updatePassword(String password, String newSID, String newDN) {
		try {
			// The failure text starts with a space so that it can be appended straight to the
			// object's status.
			ADHandlerForMgmt.setPassword(targetDomain, loginId, newSID, newDN, password);
			return null;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to set the password of the migrated user " + newDN);
			e.printStackTrace();
			return " " + rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd") + " " + e.getMessage();
		}
	}

	/**
	 * Sets the user principal name of a migrated user.
	 */
	public void updateUPN(String upn, String newDN, String domainName, String samAccountName) {
		// The script runs against the target domain's first controller, while the domain passed in
		// selects where it runs. The result is only logged.
		String script = "Set-ADUser -Identity " + PowerShellMigration.quote(newDN) + " -UserPrincipalName " + PowerShellMigration.quote(upn)
				+ " -Server " + PowerShellMigration.quote(targetServer) + ";";
		Properties res = PowerShellMigration.runScript(domainName, loginId, migrationId, script);
		LOGGER.log(Level.INFO, "Migration UPN update of " + samAccountName + " - " + res.getProperty("statusDescription"));
	}

	/**
	 * Rows shared by every migration audit entry: source domain, target domain and target OU.
	 */
	protected ArrayList<Hashtable> getCommonAuditList() {
		ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
		propList.add(getAuditRow("admp.deleg.hdt_deleg.sourcedomain", sourceDomain));
		propList.add(getAuditRow("admp.deleg.hdt_deleg.targetdomain", targetDomain));
		// The OU row is added only when a target OU was given.
		if (!targetOU.isEmpty()) {
			propList.add(getAuditRow("admp.mgmt.migration.target_distinguished_name", targetOU));
		}
		return propList;
	}

	protected Properties getAuditRow(String rbKey, Object value) {
		Properties row = new Properties();
		// The same localized text serves as both the LDAP name and the display name. A null value
		// becomes "", since Properties rejects null values.
		row.put("ATTRIB_LDAP_NAME", rb.getString(rbKey));
		row.put("ATTRIB_DISP_NAME", rb.getString(rbKey));
		row.put("ATTRIB_VALUE", (value != null) ? value : "");
		return row;
	}

	public ArrayList<Hashtable> getUserCommonAuditList() {
		ArrayList<Hashtable> list = getUserCustomAuditList();
		// The subclass's list wins, and a null list falls back to the common rows.
		return (list != null) ? list : getCommonAuditList();
	}

	public ArrayList<Hashtable> getGroupCommonAuditList() {
		ArrayList<Hashtable> list = getGroupCustomAuditList();
		return (list != null) ? list : getCommonAuditList();
	}

	/**
	 * Rows for what was set on a migrated user: password, UPN, new DN and the groups it was added
	 * to. Empty values are left out.
	 */
	public ArrayList<Hashtable> getUserCustomAuditList(String password, String upn, String newDN, ArrayList<String> memberOf) {
		ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
		if (password != null && !password.isEmpty()) {
			Properties row = getAuditRow("admp.common.attrib_disp_name.password", password);
			// The password row keeps the fixed LDAP name "password" instead of the localized text.
			row.put("ATTRIB_LDAP_NAME", "password");
			propList.add(row);
		}
		if (upn != null && !upn.isEmpty()) {
			propList.add(getAuditRow("admp.mgmt.migration.column_upn", upn));
		}
		if (newDN != null && !newDN.isEmpty()) {
			propList.add(getAuditRow("admp.mgmt.migration.new_distinguished_name", newDN));
		}
		if (memberOf != null && !memberOf.isEmpty()) {
			// Group names are joined with "; ", so ["CN=A", "CN=B"] becomes "CN=A; CN=B".
			propList.add(getAuditRow("admp.mgmt.user_mgmt.migration.migratedassociatedobjects", String.join("; ", memberOf)));
		}
		return propList;
	}

	/**
	 * Writes one audit entry for the current object (objectName) under the migration report of
	 * its type. Without an audit list, the type's own rows are used.
	 */
	public void auditMigrationDetails(int status, String hostId, String domainName, String statusDescription, String objectType,
			ArrayList<Hashtable> auditList, AdventNetResourceBundle rb) {
		try {
			int reportId;
			// The type is matched ignoring case, and any other type is audited as a user. Groups
			// and users fall back to the common rows; contacts and GPOs use the subclass list,
			// which may be null and then adds no property rows.
			if ("group".equalsIgnoreCase(objectType)) {
				reportId = ADMigrationUtil.GROUP_MIGRATION_REPORT_ID;
				if (auditList == null) {
					auditList = getGroupCommonAuditList();
				}
			} else if ("contact".equalsIgnoreCase(objectType)) {
				reportId = ADMigrationUtil.CONTACT_MIGRATION_REPORT_ID;
				if (auditList == null) {
					auditList = getContactCustomAuditList();
				}
			} else if ("GPO".equalsIgnoreCase(objectType)) {
				reportId = ADMigrationUtil.GPO_MIGRATION_REPORT_ID;
				if (auditList == null) {
					auditList = getGPOCustomAuditList();
				}
			} else {
				reportId = ADMigrationUtil.USER_MIGRATION_REPORT_ID;
				if (auditList == null) {
					auditList = getUserCommonAuditList();
				}
			}
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			Long auditId = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb);
			Long objectId = HDTAuditUtil.fillAuditObjDetails(auditId, objectName, domainName, auditDataObj);
			if (auditList != null) {
				HDTAuditUtil.fillAuditObjectProperties(objectId, auditList, auditDataObj);
			}
			Hashtable auditInfo = new Hashtable();
			auditInfo.put("object_id", objectId);
			auditInfo.put("error_msg", (statusDescription != null) ? statusDescription : "");
			// A partially failed migration is audited as a success.
			auditInfo.put("status_code", (status == ADMigrationUtil.MIGRATION_SUCCESSFUL || status == ADMigrationUtil.MIGRATION_PARTIALLY_FAILED) ? HDTAuditUtil.SUCCESS : HDTAuditUtil.FAILURE);
			HDTAuditUtil.fillAuditObjectStatus(auditInfo, auditDataObj, rb);
		} catch (Exception e) {
			// Any failure drops the whole audit entry, and nothing is rethrown.
			e.printStackTrace();
		}
	}
}

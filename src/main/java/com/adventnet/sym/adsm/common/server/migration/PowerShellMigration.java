package com.adventnet.sym.adsm.common.server.migration;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Migrates users, groups, contacts and GPOs with PowerShell commands run on the domain controllers
 * through ADHandler.migrateADObject. Within a forest the objects are moved (GPOs copied); across
 * forests they are exported to files on the source controller, which the listener carries to the
 * target controller, and imported there.
 */
public class PowerShellMigration extends ADMigrationHandler {

	/**
	 * Commands run through ADHandler.migrateADObject under the session name "Migration_" plus the
	 * migration ID. Success or failure is read only from the output text, so every script must
	 * report its errors through ERROR_PREFIX.
	 */
	private static final Logger LOGGER = Logger.getLogger(PowerShellMigration.class.getName());

	/** Marks the error text in the command output. */
	private static final String ERROR_PREFIX = "MIGRATION_ERROR:";

	/** Export folders on the domain controllers; the migration listeners move these folders. */
	private static final String USER_EXPORT_FOLDER = "C:\\USER_MIGRATION\\";
	private static final String GROUP_EXPORT_FOLDER = "C:\\GROUP_MIGRATION\\";
	private static final String CONTACT_EXPORT_FOLDER = "C:\\Program Files\\CalvoDex\\CONTACT_MIGRATION\\";
	private static final String GPO_EXPORT_FOLDER = "C:\\Program Files\\CalvoDex\\GPO_MIGRATION\\";

	public PowerShellMigration(boolean isInterForestMigration, long loginID, long migrationID, String sourceDomainDN, String targetDomain,
			String targetOUDN, JSONObject checkBoxData, AdventNetResourceBundle rb) {
		super(isInterForestMigration, loginID, migrationID, sourceDomainDN, targetDomain, targetOUDN, checkBoxData, rb);
	}

	/**
	 * Puts a value in a single-quoted PowerShell string. PowerShell takes the typographic single
	 * quotes as quotes too, so each quote character is written twice.
	 */
	static String quote(String value) {
		// String.valueOf turns null into the text null, so quote(null) gives 'null' and never
		// throws.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 2).append('\'');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Doubling keeps the quote inside the string, e.g. O'Brien becomes 'O''Brien'. Any
			// other character is copied once.
			if (c == '\'' || c == '\u2018' || c == '\u2019' || c == '\u201A' || c == '\u201B') {
				sb.append(c);
			}
			sb.append(c);
		}
		return sb.append('\'').toString();
	}

	/**
	 * Runs the script on a controller of the domain. STATUS is 1 when it ran through, else 2 with
	 * the error text as statusDescription.
	 */
	static Properties runScript(String domainName, long loginId, long migrationId, String script) {
		// With the Stop preference, cmdlet errors end the try block and reach the catch. Without
		// it they would be written to the error stream, the prefix would never show and the step
		// would count as successful.
		String command = "$ErrorActionPreference = 'Stop'; try { " + script + " } catch { Write-Output ('" + ERROR_PREFIX + "' + $_.Exception.Message) }";
		Properties output = ADHandler.migrateADObject(domainName, loginId, command, "Migration_" + migrationId, false);
		Properties res = new Properties();
		// Output without a statusDescription counts as failed, with no error text.
		String text = output.getProperty("statusDescription");
		if (text == null) {
			res.put("STATUS", ADMigrationUtil.MIGRATION_FAILED);
			res.put("statusDescription", "");
		} else if (text.contains(ERROR_PREFIX)) {
			res.put("STATUS", ADMigrationUtil.MIGRATION_FAILED);
			// Only the text after the first prefix is kept, e.g. "x MIGRATION_ERROR: Access
			// denied" gives "Access denied".
			res.put("statusDescription", text.substring(text.indexOf(ERROR_PREFIX) + ERROR_PREFIX.length()).trim());
		} else {
			// Any output that lacks the prefix counts as success.
			res.put("STATUS", ADMigrationUtil.MIGRATION_SUCCESSFUL);
			res.put("statusDescription", "");
		}
		return res;
	}

	private Properties run(String domainName, String script) {
		Properties res = runScript(domainName, loginId, migrationId, script);
		LOGGER.log(Level.INFO, "Migration of " + objectDN + " - status " + res.get("STATUS") + " " + res.getProperty("statusDescription"));
		return res;
	}

	/**
	 * Script part that runs ldifde and fails with its output when it does not succeed.
	 */
	private static String ldifde(String arguments) {
		// ldifde is an external program, so its failure does not stop the script by itself. Its
		// exit code is checked, and its merged stdout and stderr, joined into one line, is thrown
		// to the catch in runScript.
		return "$out = (ldifde " + arguments + " 2>&1) -join ' '; if ($LASTEXITCODE -ne 0) { throw $out };";
	}

	private static String createFolder(String folder) {
		// -Force lets this succeed when the folder already exists.
		return "New-Item -ItemType Directory -Force -Path " + quote(folder) + " | Out-Null;";
	}

	/**
	 * Target container of the current object; created when missing.
	 */
	private String getTargetContainer() {
		String targetDN = input.getProperty("targetDistinguishedName", "");
		// With no target DN the object goes straight into the chosen target OU.
		String container = targetDN.isEmpty() ? targetOU : ADMigrationUtil.getContainerDNFromDN(targetDN);
		String processed = checkAndCreateParent(targetDomain, container, loginId);
		// When checkAndCreateParent returns null, the container computed here is used as it is.
		return (processed != null) ? processed : container;
	}

	/**
	 * Moves the current object into the target domain. Moving between domains needs the RID master
	 * of the source domain.
	 */
	private Properties moveObject(String extraScript) {
		// Falls back to the source server when no RID master is found.
		String ridMaster = ADHandler.getRIDMaster(sourceDomain);
		if (ridMaster == null || ridMaster.isEmpty()) {
			ridMaster = sourceServer;
		}
		// The extra script follows the move in the same try block, so it runs only when the move
		// did not throw.
		String script = "Move-ADObject -Identity " + quote(objectDN) + " -TargetPath " + quote(getTargetContainer())
				+ " -Server " + quote(ridMaster) + " -TargetServer " + quote(targetServer) + ";" + extraScript;
		return run(sourceDomain, script);
	}

	/**
	 * Script that adds the moved object to the target groups listed in memberOf.
	 */
	private String getAddToGroupsScript() {
		StringBuilder script = new StringBuilder();
		Object memberOf = input.get("memberOf");
		if (memberOf instanceof ArrayList) {
			String targetDN = input.getProperty("targetDistinguishedName", "");
			// One Add-ADGroupMember per listed group. Without a memberOf list the script is empty.
			for (Object groupDN : (ArrayList) memberOf) {
				script.append("Add-ADGroupMember -Identity ").append(quote(String.valueOf(groupDN))).append(" -Members ")
				.append(quote(targetDN)).append(" -Server ").append(quote(targetServer)).append(";");
			}
		}
		return script.toString();
	}

	/**
	 * Imports the exported file, already placed on the target controller, into the target domain
	 * and runs the extra script after it.
	 */
	private Properties importObject(String file, String extraScript) {
		// Called only so the target container exists before the import. The returned DN is not
		// used.
		getTargetContainer();
		return run(targetDomain, ldifde("-i -k -f " + quote(file) + " -s " + quote(targetServer)) + extraScript);
	}

	private Properties migrateObject(String successKey, String failureKey) {
		Properties res;
		if (isInterForestMigration) {
			// Only group keys read from the group folder; users and anything else read from the
			// user folder. The folder and the objectName + ".ldf" name must match exportGroup and
			// exportUser.
			String folder = successKey.contains("group_mgmt") ? GROUP_EXPORT_FOLDER : USER_EXPORT_FOLDER;
			res = importObject(folder + objectName + ".ldf", getAddToGroupsScript());
		} else {
			res = moveObject(getAddToGroupsScript());
		}
		if ((Integer) res.get("STATUS") == ADMigrationUtil.MIGRATION_SUCCESSFUL) {
			res.put("statusDescription", rb.getString(successKey));
			res.put("targetDistinguishedName", input.getProperty("targetDistinguishedName", ""));
		} else if (failureKey != null) {
			res.put("statusDescription", rb.getString(failureKey) + res.getProperty("statusDescription"));
		}
		// The result is the shared result of the handler, so keys from earlier steps stay in it
		// unless overwritten.
		result.putAll(res);
		return result;
	}

	@Override
	public Properties migrateUser() {
		return migrateObject("admp.mgmt.user_mgmt.migration.statmsg.success_migrate_user", "admp.mgmt.user_mgmt.migration.statmsg.err_migrate_user");
	}

	@Override
	public Properties migrateGroup() {
		return migrateObject("admp.mgmt.group_mgmt.migration.statmsg.success_migrate_group", null);
	}

	/**
	 * Exports the current object with ldifde into the folder on the source controller.
	 */
	private Properties exportObject(String folder, String fileName) {
		// -p Base exports only the object itself, not its subtree.
		String script = createFolder(folder) + ldifde("-f " + quote(folder + fileName) + " -d " + quote(objectDN) + " -p Base -s " + quote(sourceServer));
		Properties res = run(sourceDomain, script);
		result.putAll(res);
		return result;
	}

	@Override
	public Properties exportUser() {
		return exportObject(USER_EXPORT_FOLDER, objectName + ".ldf");
	}

	@Override
	public Properties exportGroup() {
		return exportObject(GROUP_EXPORT_FOLDER, objectName + ".ldf");
	}

	private String getContactFileName() {
		// The file is named by uniqId, and export and import must build the same name. A missing
		// uniqId gives Contact_null.ldf.
		return "Contact_" + String.valueOf(input.get("uniqId")) + ".ldf";
	}

	@Override
	public Properties exportContact() {
		return exportObject(CONTACT_EXPORT_FOLDER, getContactFileName());
	}

	/**
	 * Within a forest the contact is moved. Across forests its exported file, already rewritten
	 * for the target and placed on the target controller, is imported.
	 */
	@Override
	public Properties migrateContact() {
		Properties res;
		if (isInterForestMigration) {
			res = importObject(CONTACT_EXPORT_FOLDER + getContactFileName(), "");
		} else {
			res = moveObject("");
		}
		if ((Integer) res.get("STATUS") == ADMigrationUtil.MIGRATION_SUCCESSFUL) {
			res.put("statusDescription", rb.getString("admp.common.text.success"));
		}
		result.putAll(res);
		return result;
	}

	/**
	 * GPO name in the form {GUID}, taken from the first part of the GPO's DN.
	 */
	private String getGPOGuid() {
		return ADMigrationUtil.getNameFromDN(objectDN);
	}

	private String getGPOTargetName() {
		String targetName = input.getProperty("targetSAM");
		// Falls back to the source name when targetSAM is missing or empty.
		return (targetName != null && !targetName.isEmpty()) ? targetName : objectName;
	}

	private String getMigrationTablePath() {
		// One table per migration, e.g. migrationId 42 gives
		// ...\GPO_MIGRATION\Migration_42.migtable. createGPOMigrationTable writes this path and
		// getGPOOptions reads it.
		return GPO_EXPORT_FOLDER + "Migration_" + migrationId + ".migtable";
	}

	/**
	 * Options shared by Copy-GPO and Import-GPO, and the links to the chosen target containers.
	 */
	private String getGPOOptions() {
		String options = "";
		// A missing or non-"true" value means no migration table is used.
		if (Boolean.parseBoolean(input.getProperty("migrateUsingMigTable"))) {
			options += " -MigrationTable " + quote(getMigrationTablePath());
		}
		return options;
	}

	private String getGPOLinkScript() {
		StringBuilder script = new StringBuilder();
		// $gpo is set by the Copy-GPO or Import-GPO earlier in the same script. An empty OU list
		// adds no links.
		for (String ouDN : ouDNList) {
			script.append("New-GPLink -Guid $gpo.Id -Target ").append(quote(ouDN)).append(" -Domain ").append(quote(targetDomain)).append(" | Out-Null;");
		}
		return script.toString();
	}

	/**
	 * Backs the GPO up into the folder on the source controller. The options the import needs are
	 * returned with the result, as the import gets only this result back.
	 */
	@Override
	public Properties exportGPO() {
		String script = "Import-Module GroupPolicy;" + createFolder(GPO_EXPORT_FOLDER) + "Backup-GPO -Guid " + quote(getGPOGuid()) + " -Domain " + quote(sourceDomain)
				+ " -Path " + quote(GPO_EXPORT_FOLDER) + " | Out-Null;";
		result.putAll(run(sourceDomain, script));
		// These values travel with the result so that migrateGPO gets them back in its input.
		// Missing flags are sent as "false".
		result.put("targetSAM", getGPOTargetName());
		result.put("migrateUsingMigTable", input.getProperty("migrateUsingMigTable", "false"));
		result.put("migrateACLDetails", input.getProperty("migrateACLDetails", "false"));
		return result;
	}

	/**
	 * Within a forest the GPO is copied to the target domain; across forests the backup on the target
	 * controller is imported. The new GPO is then linked to the chosen containers.
	 */
	@Override
	public Properties migrateGPO() {
		Properties res;
		if (isInterForestMigration) {
			// The backup is looked up by objectName. -CreateIfNeeded creates the target GPO when
			// it does not exist yet.
			String script = "Import-Module GroupPolicy;$gpo = Import-GPO -BackupGpoName " + quote(objectName) + " -Path " + quote(GPO_EXPORT_FOLDER)
					+ " -TargetName " + quote(getGPOTargetName()) + " -CreateIfNeeded -Domain " + quote(targetDomain) + getGPOOptions() + ";" + getGPOLinkScript();
			res = run(targetDomain, script);
		} else {
			String script = "Import-Module GroupPolicy;$gpo = Copy-GPO -SourceGuid " + quote(getGPOGuid()) + " -SourceDomain " + quote(sourceDomain)
					+ " -TargetName " + quote(getGPOTargetName()) + " -TargetDomain " + quote(targetDomain)
					+ (Boolean.parseBoolean(input.getProperty("migrateACLDetails")) ? " -CopyAcl" : "") + getGPOOptions() + ";" + getGPOLinkScript();
			res = run(sourceDomain, script);
		}
		if ((Integer) res.get("STATUS") == ADMigrationUtil.MIGRATION_SUCCESSFUL) {
			res.put("statusDescription", rb.getString("admp.common.text.success"));
		}
		result.putAll(res);
		return result;
	}

	/**
	 * Builds a migration table over the GPOs of the source domain and saves it in the GPO folder of
	 * the source controller, from where Copy-GPO and Import-GPO read it. Returns "" on success,
	 * else the error text.
	 */
	@Override
	public String createGPOMigrationTable() {
		String script = createFolder(GPO_EXPORT_FOLDER)
				+ "$gpm = New-Object -ComObject GPMgmt.GPM; $constants = $gpm.GetConstants();"
				+ "$gpmDomain = $gpm.GetDomain(" + quote(sourceDomain) + ", $null, $constants.UseAnyDC);"
				+ "$gpoList = $gpmDomain.SearchGpos($gpm.CreateSearchCriteria());"
				+ "$migTable = $gpm.CreateMigrationTable();"
				+ "foreach ($gpo in $gpoList) { $migTable.Add($constants.ProcessSecurity, $gpo) | Out-Null };"
				+ "$migTable.Save(" + quote(getMigrationTablePath()) + ");";
		Properties res = run(sourceDomain, script);
		if ((Integer) res.get("STATUS") == ADMigrationUtil.MIGRATION_SUCCESSFUL) {
			return "";
		}
		String message = res.getProperty("statusDescription");
		// An empty error text is replaced by a generic message, so failure is never returned as
		// "".
		return message.isEmpty() ? rb.getString("admp.mgmt.gpo_mgmt.copy_gpo.migtable.something_went_wrong") : message;
	}

	/**
	 * Adds one row for each chosen option that has a label.
	 */
	private ArrayList<Hashtable> getCheckBoxAuditList(HashMap<String, String> labels) {
		ArrayList<Hashtable> propList = getCommonAuditList();
		Iterator<String> keys = checkBoxData.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String rbString = labels.get(key);
			if (rbString != null) {
				propList.add(getAuditRow(rbString, checkBoxData.get(key)));
			}
		}
		return propList;
	}

	@Override
	protected ArrayList<Hashtable> getUserCustomAuditList() {
		HashMap<String, String> userCheckBox = new HashMap<String, String>();
		userCheckBox.put(userRightsKey, "admp.mgmt.user_mgmt.migration.updateuserrights");
		userCheckBox.put(fixGroupMembershipKey, "admp.mgmt.group_mgmt.migration.fixmemberships");
		userCheckBox.put(upPrevMigKey, "admp.mgmt.user_mgmt.migration.updatepreviousobjects");
		return getCheckBoxAuditList(userCheckBox);
	}

	@Override
	protected ArrayList<Hashtable> getGroupCustomAuditList() {
		HashMap<String, String> groupCheckBox = new HashMap<String, String>();
		groupCheckBox.put(userRightsKey, "admp.mgmt.user_mgmt.migration.updateuserrights");
		groupCheckBox.put(fixGroupMembershipKey, "admp.mgmt.group_mgmt.migration.fixmemberships");
		groupCheckBox.put(migrateGrpSidKey, "admp.mgmt.group_mgmt.migration.migrategroupsid");
		groupCheckBox.put(copyGrpMembersKey, "admp.mgmt.group_mgmt.migration.copygroupmembers");
		groupCheckBox.put(upPrevMigKey, "admp.mgmt.user_mgmt.migration.updatepreviousobjects");
		ArrayList<Hashtable> propList = getCheckBoxAuditList(groupCheckBox);
		if (!associatedMigration.isEmpty()) {
			propList.add(getAuditRow("admp.mgmt.user_mgmt.migration.migratedassociatedobjects", associatedMigration));
		}
		return propList;
	}

	@Override
	protected ArrayList<Hashtable> getContactCustomAuditList() {
		return getCommonAuditList();
	}

	@Override
	protected ArrayList<Hashtable> getGPOCustomAuditList() {
		return getCommonAuditList();
	}
}

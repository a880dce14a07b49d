package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.aznative.RESTAPIHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.tenants.TenantConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backup of one forward relation: the owners (parents) of the relation, each with its related
 * objects under the relation's attribute name, handed to BackupWorker. Group, directory role and
 * administrative unit members of every object type are read once, with the entry relation
 * (GROUP_MEMBERS_USER, DIRECTORY_ROLE_MEMBERS_USER, ADMINUNIT_MEMBERS_GROUP), which BackupWorker
 * narrows per member; the other member relations read nothing. Group members are read as a
 * delta from the saved link on incremental backups, and on full backups as a listing whose big
 * groups BackupWorker pages later. The other relations are listed on every run.
 */
public class RelationsBackupWorker extends IObjectBackupWorker {

	private final AzureConstants.ForwardRelation forwardRelation;

	public RelationsBackupWorker(AzureConstants.ForwardRelation forwardRelation, BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		// Only group members get a backup entity, so getDeltaLink and updateDeltaLink act for them
		// alone.
		super(backupWorker, forwardRelation == AzureConstants.ForwardRelation.GROUP_MEMBERS_USER ? AzureConstants.BackupEntity.GROUP_MEMBERS_USER : null,
				forwardRelation.getAzureObjectType(), azureOperationType);
		this.forwardRelation = forwardRelation;
	}

	@Override
	public void doWork() throws Exception {
		try {
			switch (forwardRelation) {
				case GROUP_MEMBERS_USER:
					// The full backup expands members on a plain listing, not a delta. Its pages
					// go whole to processRelationsDataFullBackup.
					if (backupWorker.isGroupMemberUserFullBackup(forwardRelation)) {
						backupPages(getGraphURL("groups?$select=id,membershipRuleProcessingState&$expand=members($select=id)"));
					} else {
						String deltaLink = getDeltaLink();
						// A delta page can carry removed owners, which processPage hands over as
						// relation deletions.
						updateDeltaLink(backupPages(deltaLink != null ? deltaLink : getGraphURL("groups/delta?$select=members,membershipRuleProcessingState")));
					}
					break;
				case USER_MANAGERS:
					backupPages(getGraphURL("users?$select=id&$expand=manager($select=id)"));
					break;
				case USER_LICENSES:
					backupPages(getGraphURL("users?$select=id,assignedLicenses"));
					break;
				case GROUP_LICENSES:
					backupPages(getGraphURL("groups?$select=id,assignedLicenses"));
					break;
				case GROUP_OWNERS:
					backupPages(getGraphURL("groups?$select=id&$expand=owners($select=id)"));
					break;
				case APP_OWNERS:
					backupPages(getGraphURL("applications?$select=id&$expand=owners($select=id)"));
					break;
				case APP_OWNERS_SERVICE_PRINCIPAL:
					backupPages(getGraphURL("servicePrincipals?$select=id&$expand=owners($select=id)"));
					break;
				case DIRECTORY_ROLE_MEMBERS_USER:
					backupMembersPerParent("directoryRoles");
					break;
				case ADMINUNIT_MEMBERS_GROUP:
					// A failure here is thrown only in the worldwide region. Elsewhere it is
					// logged and the relation is skipped.
					try {
						backupMembersPerParent("directory/administrativeUnits");
					} catch (Exception e) {
						if (TenantConfigUtil.getAzureRegion(tenantId) == TenantConstants.AzureRegion.WORLDWIDE) {
							throw e;
						}
						LogWriter.azure.info("RelationsBackupWorker: administrative unit members skipped outside the worldwide region");
					}
					break;
				default:
					// Read with the entry relation of the same owner type.
					break;
			}
		} catch (Exception e) {
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			LogWriter.azure.severe("Exception in RelationsBackupWorker, Relation: " + forwardRelation + ", Description = " + (e.getCause() != null ? e.getCause().getMessage() : e.toString()));
			throw e;
		}
	}

	/**
	 * One page of owners. An expanded relation ("manager", "owners", "members") is put under the
	 * relation's attribute name, a single manager as a list of one. Owners removed in a delta are
	 * handed over as relation deletions.
	 */
	@Override
	protected void processPage(JSONArray objects) throws Exception {
		String relationAttributeName = forwardRelation.getRelationAttributeName();
		// Example: "members@delta" gives "members", the name an $expand returns.
		String expandedName = relationAttributeName.endsWith("@delta") ? relationAttributeName.substring(0, relationAttributeName.length() - "@delta".length()) : relationAttributeName;
		JSONArray presentObjects = new JSONArray();
		JSONArray removedObjects = new JSONArray();
		for (int index = 0; index < objects.length(); index++) {
			JSONObject object = objects.getJSONObject(index);
			// An expanded relation is renamed to the attribute name, except in a full group member
			// backup, which keeps Graph's shape.
			if (!object.has(relationAttributeName) && object.has(expandedName) && !backupWorker.isGroupMemberUserFullBackup(forwardRelation)) {
				Object related = object.remove(expandedName);
				// A manager expands to a single object, so it is wrapped as a one-element array.
				object.put(relationAttributeName, related instanceof JSONArray ? related : new JSONArray().put(related));
			}
			// Removed owners are handed over separately, with the deletion flag set.
			if (object.has("@removed")) {
				removedObjects.put(object);
			} else if (object.optJSONArray(relationAttributeName) == null || object.getJSONArray(relationAttributeName).length() > 0
					|| backupWorker.isGroupMemberUserFullBackup(forwardRelation)) {
				// An owner listed with no related objects tells nothing and is left out.
				presentObjects.put(object);
			}
		}
		// A full group member backup keeps every owner, even one with no members, and hands over
		// no removals.
		if (backupWorker.isGroupMemberUserFullBackup(forwardRelation)) {
			backupWorker.processRelationsDataFullBackup(presentObjects, forwardRelation);
			return;
		}
		if (presentObjects.length() > 0) {
			backupWorker.processRelationsData(presentObjects, forwardRelation, false);
		}
		if (removedObjects.length() > 0) {
			backupWorker.processRelationsData(removedObjects, forwardRelation, true);
		}
	}

	/** Owners whose members are paged one owner at a time (directory roles, administrative units). */
	private void backupMembersPerParent(String path) throws Exception {
		// No retry here: a failing call ends the relation, unlike the calls made through
		// backupPages.
		String nextURL = getGraphURL(path + "?$select=id");
		while (nextURL != null) {
			backupWorker.checkForTermination();
			JSONObject page = RESTAPIHandler.invokeRESTCall(tenantId, nextURL);
			JSONArray parents = page.optJSONArray("value");
			JSONArray parentsWithMembers = new JSONArray();
			// All member pages of an owner are gathered before its page of owners is handed over.
			// Owners with no members are left out.
			for (int index = 0; parents != null && index < parents.length(); index++) {
				String parentGuid = parents.getJSONObject(index).getString("id");
				JSONArray members = new JSONArray();
				String membersURL = getGraphURL(path + "/" + parentGuid + "/members?$select=id");
				while (membersURL != null) {
					backupWorker.checkForTermination();
					JSONObject membersPage = RESTAPIHandler.invokeRESTCall(tenantId, membersURL);
					JSONArray memberValues = membersPage.optJSONArray("value");
					for (int memberIndex = 0; memberValues != null && memberIndex < memberValues.length(); memberIndex++) {
						members.put(memberValues.get(memberIndex));
					}
					membersURL = membersPage.optString("@odata.nextLink", null);
				}
				if (members.length() > 0) {
					parentsWithMembers.put(new JSONObject().put("id", parentGuid).put(forwardRelation.getRelationAttributeName(), members));
				}
			}
			if (parentsWithMembers.length() > 0) {
				backupWorker.processRelationsData(parentsWithMembers, forwardRelation, false);
			}
			nextURL = page.optString("@odata.nextLink", null);
		}
	}
}

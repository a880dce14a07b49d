package com.calvodex.rmp.esarchive;

import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Archiving of the full backups of an Active Directory domain: the data of a full backup is in the
 * indices rangedattr_, versioninfo_, gplinkattr_ and bitlockerkey_ of the domain and full backup.
 */
public class ADBackupArchive extends BackupArchive {

	private static final String[] INDEX_PREFIXES = { "rangedattr_", "versioninfo_", "gplinkattr_", "bitlockerkey_" };

	public ADBackupArchive(long domainId) {
		super(domainId, ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal());
	}

	@Override
	protected String[] getIndices(long fullBackupId) {
		String[] indices = new String[INDEX_PREFIXES.length];
		for (int i = 0; i < INDEX_PREFIXES.length; i++) {
			// For domain 3 and full backup 17 this gives rangedattr_3_17, versioninfo_3_17,
			// gplinkattr_3_17 and bitlockerkey_3_17.
			indices[i] = INDEX_PREFIXES[i] + domainId + "_" + fullBackupId;
		}
		return indices;
	}
	/** Archive statistics (see BackupArchive.getArchiveStats) of the request's domainId, or of every domain delegated to the login. */
	public static JSONObject getArchiveStats(JSONObject params, Long loginId) {
		// When no domain is delegated to the login, the list is empty rather than null, so no
		// domain is reported.
		return getArchiveStats(ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal(), getDomainIds(params, loginId));
	}

	/** The full backups (see BackupArchive.getFullBackups) of the request's domainId, or of every domain delegated to the login, under "data". */
	public static JSONObject getArchiveTableData(JSONObject params, Long loginId) {
		return new JSONObject().put("data", getFullBackups(ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal(), getDomainIds(params, loginId), null));
	}

	/** As getArchiveTableData, only the full backups whose STATUS is in the request's status array. */
	public static JSONObject getArchiveFilteredData(JSONObject params, Long loginId) {
		return new JSONObject().put("data", getFullBackups(ArchiveConstants.ArchiveModule.ActiveDirectory.ordinal(), getDomainIds(params, loginId), getStatuses(params)));
	}

	/** The domains delegated to the login, narrowed to the request's domainId when it has one. */
	private static List<Long> getDomainIds(JSONObject params, Long loginId) {
		List<Long> domainIds = new ArrayList<Long>();
		// Only delegated domains are ever considered. A requested domainId outside them yields an
		// empty list.
		for (Object delegated : RMPDomainHandler.getDelegatedDomainID(loginId)) {
			Long domainId = Long.valueOf(delegated.toString());
			// Long == long unboxes, so this compares values, not references.
			if (!params.has("domainId") || params.getLong("domainId") == domainId) {
				domainIds.add(domainId);
			}
		}
		return domainIds;
	}
}

package com.calvodex.ads.fw.db.restore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.sym.adsm.common.webclient.WebRequests;

/**
 * The check the restore screen runs on the chosen backup file: RestoreDBHandler stops the server and runs
 * restoreDB only when the answer carries no eSTATUS.
 */
class DefaultRestoreProcessorImplTest {

	@TempDir
	Path dir;

	@Test
	void aFileThatIsNotABackupArchiveIsNotAcceptedForRestore() throws Exception {
		WebRequests.home();
		// The file has the backup name and extension but plain text contents, so only a check of
		// its contents can reject it.
		Path backup = Files.writeString(dir.resolve("ADSBackup.7z"), "not an archive");

		JSONObject result = new DefaultRestoreProcessorImpl()
				.checkBackupFileToRestore(new JSONObject().put("BACKUP_LOCATION", backup.toString()));

		// If eSTATUS is present, RestoreDBHandler would neither stop the server nor run restoreDB.
		// The answer is printed if the check fails.
		assertTrue(result.has("eSTATUS"), result.toString());
	}
}

package com.calvodex.rmp.virtual.repository;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.respository.RepositoryUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * The backup repositories (RMPStorageRepository) of the virtual machine backups.
 */
public class VMRepositoryServer {

	/** The repository's row as selectedValue (every column of RMPStorageRepository). */
	public static JSONObject getBackupRepository(Long repositoryId) {
		// selectedValue holds the details exactly as RepositoryUtil returns them.
		return new JSONObject().put("selectedValue", RepositoryUtil.getRepositoryDetails(repositoryId));
	}

	/**
	 * Checks that the repository folder can be used: a shared folder (not local) is connected
	 * first with the user name and password when they are given. retVal is "Success" with
	 * capacityBytes, freespaceBytes and backupSize (bytes of the files in it), else "Failed" with
	 * errorMsg.
	 */
	public static JSONObject validateBackupRepository(String repositoryPath, String userName, String password, boolean isLocal) {
		// The result starts as Failed, so every early return and every exception reports failure.
		JSONObject result = new JSONObject().put("retVal", "Failed");
		try {
			// Local folders, and shares without a user name, skip net use. Such a share must
			// already be reachable.
			if (!isLocal && userName != null && !userName.isEmpty()) {
				// The exit code of net use is not read. The folder check below decides whether the
				// share can be used.
				Process process = new ProcessBuilder("net", "use", repositoryPath, password, "/user:" + userName).redirectErrorStream(true).start();
				process.getInputStream().close();
				// This waits at most 60 seconds, then goes on even if net use is still running.
				process.waitFor(60, TimeUnit.SECONDS);
			}
			File folder = new File(repositoryPath);
			// A folder that exists but cannot be written is refused too.
			if (!folder.isDirectory() || !folder.canWrite()) {
				result.put("errorMsg", "Repository folder " + repositoryPath + " is not accessible");
				return result;
			}
			result.put("capacityBytes", folder.getTotalSpace());
			// Usable space is what this process can write, which may be less than the free space
			// the disk reports.
			result.put("freespaceBytes", folder.getUsableSpace());
			result.put("backupSize", getFolderSize(folder.toPath()));
			result.put("retVal", "Success");
		} catch (Exception e) {
			LogWriter.general.severe("Exception in VMRepositoryServer.validateBackupRepository : " + LogWriter.getStackTrace(e));
			result.put("errorMsg", e.getMessage());
		}
		return result;
	}

	/**
	 * This adds up the regular files in all subfolders, without following links to folders. An
	 * unreadable subfolder ends the walk with an exception.
	 */
	private static long getFolderSize(Path folder) throws IOException {
		AtomicLong size = new AtomicLong();
		try (Stream<Path> files = Files.walk(folder)) {
			files.filter(Files::isRegularFile).forEach(file -> size.addAndGet(file.toFile().length()));
		}
		return size.get();
	}
}

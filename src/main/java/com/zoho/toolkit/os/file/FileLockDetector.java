/*
 * Declares lookups of the processes holding files or directories open, either merged into one
 * collection or grouped per queried path. The static factories pick a platform backend: Windows
 * Restart Manager or open handles, or lsof on Unix. Each factory throws
 * UnsupportedOperationException on the wrong OS.
 */
package com.zoho.toolkit.os.file;

import com.zoho.toolkit.commons.OSUtil;
import com.zoho.toolkit.os.process.BaseProcess;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import lombok.NonNull;

public interface FileLockDetector {

	Collection<BaseProcess> getProcessesThatLocks(@NonNull Path path);

	Collection<BaseProcess> getProcessesThatLocks(@NonNull Path... path);

	Collection<BaseProcess> getProcessesThatLocks(@NonNull Collection<Path> paths);

	Map<Path, Collection<BaseProcess>> getProcessesThatLocksAsMap(@NonNull Path... path);

	Map<Path, Collection<BaseProcess>> getProcessesThatLocksAsMap(@NonNull Collection<Path> paths);

	public static FileLockDetector newInstanceUsingRestartManager() {
		if (!OSUtil.isWindows()) {
			throw new UnsupportedOperationException("This is only supported in Windows");
		}
		return new RestartManagerBasedFileLockDetector();
	}
	
	public static FileLockDetector newInstanceUsingFileHandles() {
		if (!OSUtil.isWindows()) {
			throw new UnsupportedOperationException("This is only supported in Windows");
		}
		return new HandleBasedFileLockDetector();
	}

	public static FileLockDetector newInstanceUsingLSOF() {
		if (!OSUtil.isUnix()) {
			throw new UnsupportedOperationException("This is only supported in Unix");
		}
		return new LSOFBasedFileLockDetector();
	}
	
	/**
	 * Windows gets the Restart Manager backend. Every other OS gets lsof, which still throws when
	 * the OS is not Unix either.
	 */
	public static FileLockDetector defaultInstance() {
		return OSUtil.isWindows() ? newInstanceUsingRestartManager() : newInstanceUsingLSOF();
	}
}

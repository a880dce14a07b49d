/*
 * Supplies file-operation hooks built on lock detection. PreChecker lambdas run before an
 * operation and either reject it with FileLockException or terminate the processes holding its
 * paths. FailureHandler lambdas run after an NIO failure and look up which processes lock the
 * failing files. The failure handlers act only on Windows when the cause is a FileSystemException
 * naming the files. They query the Restart Manager detector for both named files, then either
 * rethrow with the lockers listed or kill them and rethrow the original error.
 */
package com.zoho.toolkit.os.file;

import com.zoho.toolkit.commons.OSUtil;
import com.zoho.toolkit.commons.file.FailureHandler;
import com.zoho.toolkit.commons.file.PreChecker;
import com.zoho.toolkit.os.process.BaseProcess;
import com.zoho.toolkit.os.process.ProcessManager;

import java.io.UncheckedIOException;
import java.nio.file.FileSystemException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import lombok.experimental.UtilityClass;

@UtilityClass
public class LockDetector {

	private static final Logger LOGGER = Logger.getLogger(LockDetector.class.getName());

	/**
	 * Uses the OS default detector on each check and throws when any process holds any of the
	 * paths; the exception lists those processes.
	 */
	public PreChecker checkFileLock() {
		return (paths, operation) -> {
			Collection<BaseProcess> processes = FileLockDetector.defaultInstance().getProcessesThatLocks(paths);

			if (!processes.isEmpty()) {
				throw fileLockException(operation, processes);
			}
		};
	}

	/**
	 * Kills every locking process found; finding none is not an error.
	 */
	public PreChecker checkAndTerminateFileLock() {
		return (paths, operation) -> {
			FileLockDetector fileLockDetector = FileLockDetector.defaultInstance();
			Collection<BaseProcess> processes = fileLockDetector.getProcessesThatLocks(paths);
			terminate(operation, processes);
		};
	}

	/**
	 * Stops at the first process that fails to terminate. The thrown exception lists every process
	 * found, including any already terminated, with the termination error suppressed in it.
	 */
	private void terminate(String operation, Collection<BaseProcess> processes) {
		ProcessManager processManager = ProcessManager.defaultInstance();

		for(BaseProcess process : processes) {
			try {
				processManager.terminate(process.pid());
			}catch(Exception e) {

				FileLockException newException = fileLockException(operation, processes);
				newException.addSuppressed(e);

				throw newException;
			}
		}
	}

	private FileLockException fileLockException(String operation, Collection<BaseProcess> processes) {
		return new FileLockException("Failed during operation : [" + operation + "] with processes locking : [" + processes + "]", processes);
	}

	public FailureHandler checkNIOFailureForFileLock() {
		return (e, paths, operation) -> {
			// Only UncheckedIOException is examined for locks. Other errors are rethrown, with
			// checked ones wrapped in RuntimeException.
			throw e instanceof UncheckedIOException ? processException(operation, (UncheckedIOException)e) : castExceptionIfNeeded(e);
		};
	}

	private RuntimeException castExceptionIfNeeded(Exception e) {
		return e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
	}

	public FailureHandler checkNIOFailureForFileLockAndTerminate() {
		return (e, paths, operation) -> {

			if(e instanceof UncheckedIOException) {
				processExceptionAndTerminate(operation, (UncheckedIOException)e);
			}
			// The original failure is still thrown after the lockers are terminated; the operation
			// is not retried here.
			throw castExceptionIfNeeded(e);
		};
	}

	private static boolean isWindowsFileSystemException(Exception e){
		return OSUtil.isWindows() && e.getCause() instanceof FileSystemException;
	}

	private RuntimeException processException(String message, UncheckedIOException e) {

		if(!isWindowsFileSystemException(e)) {
			return e;
		}

		RestartManagerBasedFileLockDetector lockDetector = new RestartManagerBasedFileLockDetector();

		FileSystemException fse = (FileSystemException) e.getCause();

		Collection<BaseProcess> processes1 = fse.getFile() == null ? Collections.emptySet() : lockDetector.getProcessesThatLocks(Paths.get(fse.getFile()));
		Collection<BaseProcess> processes2 = fse.getOtherFile() == null ? Collections.emptySet() : lockDetector.getProcessesThatLocks(Paths.get(fse.getOtherFile()));

		if (processes1.isEmpty() && processes2.isEmpty()) {
			return e;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(message).append(". ");

		if (!processes1.isEmpty()) {
			sb.append("File : ")
			.append(fse.getFile())
			.append(" : ")
			.append(processes1)
			.append(" ");
		}

		if (!processes2.isEmpty()) {
			sb.append("File : ")
			.append(fse.getOtherFile())
			.append(" : ")
			.append(processes2);
		}

		// Merging into one set lists a process that locks both files once, by BaseProcess
		// equality.
		Set<BaseProcess> lockingProcesses = new HashSet<>();

		lockingProcesses.addAll(processes1);
		lockingProcesses.addAll(processes2);

		return new FileLockException(sb.toString(), lockingProcesses, e);

	}

	/**
	 * Terminates lockers of the file and of the other file in two separate passes, so a process
	 * holding both is targeted in each.
	 */
	private void processExceptionAndTerminate(String operation, UncheckedIOException e) {

		if(!isWindowsFileSystemException(e)) {
			return;
		}

		FileSystemException fse = (FileSystemException) e.getCause();

		RestartManagerBasedFileLockDetector lockDetector = new RestartManagerBasedFileLockDetector();

		Collection<BaseProcess> processes1 = fse.getFile() == null ? Collections.emptySet() : lockDetector.getProcessesThatLocks(Paths.get(fse.getFile()));
		Collection<BaseProcess> processes2 = fse.getOtherFile() == null ? Collections.emptySet() : lockDetector.getProcessesThatLocks(Paths.get(fse.getOtherFile()));

		if(!processes1.isEmpty()) {
			terminate(operation, processes1);
		}

		if(!processes2.isEmpty()) {
			terminate(operation, processes2);
		}
	}

}

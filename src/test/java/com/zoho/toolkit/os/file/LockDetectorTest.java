package com.zoho.toolkit.os.file;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.toolkit.commons.file.PreChecker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockDetectorTest {

	@TempDir
	Path dir;

	@Test
	void fileHeldByAnotherProcessFailsTheCheck() throws Exception {
		Path file = Files.writeString(dir.resolve("held.txt"), "data");
		// exec replaces the shell, so the process that holds the file open on descriptor 3 keeps
		// holder's pid. A path containing a single quote would break this command.
		Process holder = new ProcessBuilder("sh", "-c", "exec 3<'" + file + "'; exec sleep 30").start();
		try {
			PreChecker check = LockDetector.checkFileLock();
			FileLockException e = null;
			// Up to 50 tries 100 ms apart (about 5 s), since the shell may not have opened the
			// file yet.
			for (int i = 0; i < 50 && e == null; i++) {
				try {
					check.check(List.of(file), "delete");
					// The sleep only comes after a passing check; a FileLockException ends the
					// loop at once.
					TimeUnit.MILLISECONDS.sleep(100);
				} catch (FileLockException locked) {
					e = locked;
				}
			}
			assertTrue(e != null, "the lock of the other process was not found");
			assertTrue(e.processes().stream().anyMatch(p -> p.pid() == holder.pid()), e.getMessage());
		} finally {
			holder.destroyForcibly();
		}
	}

	@Test
	void freeFilePassesAndLockerIsTerminated() throws Exception {
		Path file = Files.writeString(dir.resolve("free.txt"), "data");
		assertDoesNotThrow(() -> LockDetector.checkFileLock().check(List.of(file), "delete"));

		Process holder = new ProcessBuilder("sh", "-c", "exec 3<'" + file + "'; exec sleep 30").start();
		// Waits until the lock is seen, so the terminating check below has a holder to find.
		for (int i = 0; i < 50 && FileLockDetector.defaultInstance().getProcessesThatLocks(file).isEmpty(); i++) {
			TimeUnit.MILLISECONDS.sleep(100);
		}
		LockDetector.checkAndTerminateFileLock().check(List.of(file), "delete");
		// The terminating check must end the holder within 10 seconds.
		assertTrue(holder.waitFor(10, TimeUnit.SECONDS), "the locking process still runs");
		assertTrue(FileLockDetector.defaultInstance().getProcessesThatLocks(file).isEmpty());
	}

	@Test
	void missingPathHasNoLockers() {
		// A path that does not exist gives an empty list, not an exception.
		assertTrue(FileLockDetector.defaultInstance().getProcessesThatLocks(dir.resolve("absent")).isEmpty());
		// The Restart Manager is a Windows API; the test expects it to be unsupported where it
		// runs.
		assertThrows(UnsupportedOperationException.class, FileLockDetector::newInstanceUsingRestartManager);
	}
}

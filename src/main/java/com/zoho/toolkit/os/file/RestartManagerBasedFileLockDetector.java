package com.zoho.toolkit.os.file;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;
import com.zoho.toolkit.os.process.BaseProcess;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

/**
 * Asks the Windows Restart Manager which processes use the given files.
 */
class RestartManagerBasedFileLockDetector extends AbstractFileLockDetector {

	/**
	 * RmGetList returns this when the given array is too small; the first call passes none, only
	 * to learn the count.
	 */
	private static final int ERROR_MORE_DATA = 234;

	interface Rstrtmgr extends com.sun.jna.Library {

		Rstrtmgr INSTANCE = Native.load("rstrtmgr", Rstrtmgr.class, W32APIOptions.DEFAULT_OPTIONS);

		int RmStartSession(IntByReference session, int flags, char[] sessionKey);

		int RmRegisterResources(int session, int files, WString[] fileNames, int applications, Structure[] rgApplications,
				int services, String[] serviceNames);

		int RmGetList(int session, IntByReference needed, IntByReference count, RM_PROCESS_INFO[] processInfo, IntByReference rebootReasons);

		int RmEndSession(int session);
	}

	@Structure.FieldOrder({ "dwProcessId", "ProcessStartTime", "strAppName", "strServiceShortName", "ApplicationType", "AppStatus",
			"TSSessionId", "bRestartable" })
	public static class RM_PROCESS_INFO extends Structure {
		public int dwProcessId;
		public WinBase.FILETIME ProcessStartTime;
		public char[] strAppName = new char[256];
		public char[] strServiceShortName = new char[64];
		public int ApplicationType;
		public int AppStatus;
		public int TSSessionId;
		public int bRestartable;
	}

	@Override
	public Collection<BaseProcess> getProcessesThatLocks(@NonNull Path path) {
		return getProcessesThatLocks(Collections.singletonList(path));
	}

	@Override
	public Collection<BaseProcess> getProcessesThatLocks(@NonNull Collection<Path> paths) {
		Set<BaseProcess> processes = new HashSet<>();
		// An empty collection skips the native session and yields an empty set.
		if (!paths.isEmpty()) {
			processes.addAll(query(paths));
		}
		return getSet(processes);
	}

	@Override
	public Map<Path, Collection<BaseProcess>> getProcessesThatLocksAsMap(@NonNull Collection<Path> paths) {
		Map<Path, Collection<BaseProcess>> pathVsProcesses = new HashMap<>();
		for (Path path : paths) {
			// One session per path, so each path maps only to its own processes.
			pathVsProcesses.put(path, getProcessesThatLocks(path));
		}
		return Collections.unmodifiableMap(pathVsProcesses);
	}

	private Set<BaseProcess> query(Collection<Path> paths) {
		IntByReference session = new IntByReference();
		// The buffer holds the session key plus its terminating null. A failed start throws here,
		// before the try, so no session is ended.
		check(Rstrtmgr.INSTANCE.RmStartSession(session, 0, new char[33]), "RmStartSession");
		try {
			// Absolute paths, since Restart Manager matches full file names.
			WString[] files = paths.stream().map(p -> new WString(p.toAbsolutePath().toString())).toArray(WString[]::new);
			check(Rstrtmgr.INSTANCE.RmRegisterResources(session.getValue(), files.length, files, 0, null, 0, null), "RmRegisterResources");

			IntByReference needed = new IntByReference();
			IntByReference count = new IntByReference(0);
			IntByReference reasons = new IntByReference();
			// No array yet: a zero result means no process uses the files.
			int result = Rstrtmgr.INSTANCE.RmGetList(session.getValue(), needed, count, null, reasons);
			Set<BaseProcess> processes = new HashSet<>();
			if (result == ERROR_MORE_DATA && needed.getValue() > 0) {
				// toArray lays the structures out contiguously in native memory, as RmGetList
				// needs; count carries the capacity in.
				RM_PROCESS_INFO[] infos = (RM_PROCESS_INFO[]) new RM_PROCESS_INFO().toArray(needed.getValue());
				count.setValue(infos.length);
				// If the list grows between the two calls, this call reports more data again and
				// check throws.
				check(Rstrtmgr.INSTANCE.RmGetList(session.getValue(), needed, count, infos, reasons), "RmGetList");
				// count now holds the number of entries written, not the capacity.
				for (int i = 0; i < count.getValue(); i++) {
					processes.add(new BaseProcess(infos[i].dwProcessId, Native.toString(infos[i].strAppName), processPath(infos[i].dwProcessId)));
				}
			} else {
				check(result, "RmGetList");
			}
			return processes;
		} finally {
			// Always ends the session once started, even when registration or listing throws.
			Rstrtmgr.INSTANCE.RmEndSession(session.getValue());
		}
	}

	private static String processPath(int pid) {
		try {
			// The lookup can fail, for example when the process has exited or cannot be opened.
			// The process is still reported, with a null path.
			return Kernel32Util.QueryFullProcessImageName(pid, 0);
		} catch (Exception e) {
			return null;
		}
	}

	private static void check(int result, String call) {
		if (result != 0) {
			throw new IllegalStateException(call + " failed with error " + result);
		}
	}
}

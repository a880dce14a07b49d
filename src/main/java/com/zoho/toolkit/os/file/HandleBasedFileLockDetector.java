/*
 * Finds locking processes on Windows by walking the system-wide handle table through JNA.
 * consumeHandleInfo fetches every open handle. processForSystemHandle copies each handle into this
 * process, keeps only disk files and directories, turns the kernel device name into a drive-letter
 * path, and reports that path with the owner's pid and image path to a LockInfoConsumer. Each
 * public lookup supplies a consumer that tests the path against the queried paths with matches and
 * gathers hits into concurrent sets, so every call runs a full handle scan.
 */
package com.zoho.toolkit.os.file;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinNT;
import com.zoho.toolkit.os.process.BaseProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.NonNull;

class HandleBasedFileLockDetector extends AbstractFileLockDetector {

	private static final Logger LOGGER = Logger.getLogger(HandleBasedFileLockDetector.class.getName());

	/**
	 * Receives one open disk file or directory: its drive-letter path, the owning pid, and the
	 * owner's image path, which is null when it cannot be read.
	 */
	@FunctionalInterface
	private static interface LockInfoConsumer {
		void accept(String lockPath, int processId, String processPath);
	}

	/**
	 * Grows the buffer in 8 KiB steps (8192, 16384, 24576 bytes and so on) and retries until the
	 * handle query returns status 0, then reads the structure from that buffer.
	 */
	private NtDll.SYSTEM_HANDLE_INFORMATION getSystemHandleInformation() {

		int batchSize = 8 * 1024;
		int size = batchSize;

		while (true) {
			try (Memory SHI_MEM = new Memory(size)) {
				// 16 = SystemHandleInformation
				int result = NtDll.INSTANCE.NtQuerySystemInformation(16, SHI_MEM, (int) SHI_MEM.size(), null);

				if (result == 0) {
					LOGGER.log(Level.FINE, "Needed [{0}] to load SYSTEM_HANDLE_INFORMATION", size);
					NtDll.SYSTEM_HANDLE_INFORMATION info = Structure.newInstance(NtDll.SYSTEM_HANDLE_INFORMATION.class, SHI_MEM);
					info.read();
					return info;
				}
			}
			size += batchSize;
		}

	}

	/**
	 * Builds the drive-to-device-names map once per scan, then feeds every system handle to
	 * processForSystemHandle in turn.
	 */
	private void consumeHandleInfo(LockInfoConsumer lockInfoConsumer) {

		// 260 = MAX_PATH
		Map<String, List<String>> drivesVsDevices = Kernel32Util.getLogicalDriveStrings().stream().map(this::toDriveName).collect(Collectors.toMap(Function.identity(), drive -> Kernel32Util.queryDosDevice(drive, 260)));

		NtDll.SYSTEM_HANDLE_INFORMATION info = getSystemHandleInformation();

		// One 8 KiB buffer is reused for every handle's object queries. The sequential forEach
		// keeps those queries from overlapping.
		try (Memory memory = new Memory(8192L)) {

			Arrays.stream(info.Handles).forEach(sh -> processForSystemHandle(lockInfoConsumer, drivesVsDevices, sh, memory));
		}

	}

	/**
	 * Each check below returns early on failure. Only handles that duplicate, answer both object
	 * queries, are disk files of type File or Directory, and sit on a lettered drive reach the
	 * consumer.
	 */
	private static void processForSystemHandle(LockInfoConsumer lockInfoConsumer,
			Map<String, List<String>> drivesVsDevices, NtDll.SYSTEM_HANDLE sh, Memory memory) {
		// 1104 = PROCESS_QUERY_INFORMATION | PROCESS_DUP_HANDLE | PROCESS_VM_READ
		WinNT.HANDLE remoteProcess = Kernel32.INSTANCE.OpenProcess(1104, false, sh.ProcessId);

		// Owners this process may not open with these rights are skipped; nothing needs closing
		// yet.
		if (remoteProcess == null) {
			return;
		}

		WinNT.HANDLEByReference targetHandle = new WinNT.HANDLEByReference();
		WinNT.HANDLE removeHandle = new WinNT.HANDLE(new Pointer(sh.Handle));

		try {

			// A handle value only means something inside its owning process, so it is duplicated
			// into this one before being queried.
			int result = NtDll.INSTANCE.NtDuplicateObject(remoteProcess, removeHandle, Kernel32.INSTANCE.GetCurrentProcess(), targetHandle, 0, 0, 0);

			if (result != 0) {
				return;
			}

			// 2 = ObjectTypeInformation
			result = NtDll.INSTANCE.NtQueryObject(targetHandle.getValue(), 2, memory,
					(int) memory.size(), null);

			if (result != 0) {
				return;
			}

			// GetFileType runs on the local copy, and anything other than a disk file, such as a
			// pipe, is dropped.
			int fileType = Kernel32.INSTANCE.GetFileType(targetHandle.getValue());

			// 1 = FILE_TYPE_DISK
			if (fileType != 1) {
				return;
			}

			NtDll.OBJECT_TYPE_INFORMATION oti = Structure.newInstance(NtDll.OBJECT_TYPE_INFORMATION.class, memory);

			oti.read();

			String typeName = oti.Name.Buffer.getWideString(0);

			if (!"Directory".equals(typeName) && !"File".equals(typeName)) {
				return;
			}

			// 1 = ObjectNameInformation
			result = NtDll.INSTANCE.NtQueryObject(targetHandle.getValue(), 1, memory,
					(int) memory.size(), null);

			if (result != 0) {
				return;
			}

			NtDll.OBJECT_NAME_INFORMATION oni = Structure.newInstance(NtDll.OBJECT_NAME_INFORMATION.class, memory);

			oni.read();

			String deviceName = oni.asString();

			String driveName = null;

			// Swaps the matching device prefix for its drive name, leaving the rest of the path
			// intact. The loop does not stop at a match, so with several matches the last entry
			// visited wins.
			for (Map.Entry<String, List<String>> entry : drivesVsDevices.entrySet()) {
				Optional<String> first = entry.getValue().stream().filter(deviceName::startsWith).findFirst();

				if (first.isPresent()) {
					driveName = deviceName.replace(first.get(), entry.getKey());
				}
			}

			if (driveName == null) {
				return;
			}

			int processId = Kernel32.INSTANCE.GetProcessId(remoteProcess);

			String processPath;
			// A failed image-path lookup is logged and reported as null rather than dropping the
			// handle.
			try {
				processPath = Kernel32Util.QueryFullProcessImageName(processId, 0);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Unable to get the process path for process id: " + processId, e);
				processPath = null;
			}

			lockInfoConsumer.accept(driveName, processId, processPath);

			LOGGER.log(Level.INFO, "{0} [{1}]: {2}", new Object[] { processPath, processId, driveName });

		} finally {
			// Runs on every exit once the owner was opened, releasing both the process handle and
			// the duplicated handle.
			Kernel32.INSTANCE.CloseHandle(remoteProcess);
			Kernel32.INSTANCE.CloseHandle(targetHandle.getValue());
		}
	}

	/**
	 * Drops one trailing separator, so C:\ becomes C:, the form passed to queryDosDevice and put
	 * in place of the device prefix.
	 */
	private String toDriveName(String lpszDeviceName) {
		if (lpszDeviceName.charAt(lpszDeviceName.length() - 1) == File.separatorChar) {
			return lpszDeviceName.substring(0, lpszDeviceName.length() - 1);
		}
		return lpszDeviceName;
	}

	@Override
	public Collection<BaseProcess> getProcessesThatLocks(@NonNull Path path) {

		// Hits for the same owner collapse into one entry according to BaseProcess equality.
		// Process names stay null because this backend knows only the pid and image path.
		Set<BaseProcess> processes = ConcurrentHashMap.newKeySet();

		consumeHandleInfo((lockPath, processId, processPath) ->{

			if(matches(lockPath, path)) {
				processes.add(new BaseProcess(processId, null, processPath));
			}
		});
		return getSet(processes);
	}

	/**
	 * Matches when the reported path parses, still exists, and is either the same file as toCheck
	 * or lies under it. For example, a lock on C:\data\a.txt matches toCheck C:\data through
	 * startsWith, which compares whole path components.
	 */
	private boolean matches(String file, Path toCheck) {
		Path entry;

		try {
			entry = Paths.get(file);
		}catch(Exception ignore) {
			return false;
		}

		if(!Files.exists(entry)) {
			return false;
		}

		try {
			// When isSameFile fails with an I/O error, only the prefix check decides the match.
			return Files.isSameFile(entry, toCheck) || entry.startsWith(toCheck);
		} catch (IOException e) {
			return entry.startsWith(toCheck);
		}
	}

	@Override
	public Collection<BaseProcess> getProcessesThatLocks(@NonNull Collection<Path> paths) {
		Set<BaseProcess> processes = ConcurrentHashMap.newKeySet();

		consumeHandleInfo((lockPath, processId, processPath) ->{

			// A handle counts once if it matches any of the paths.
			if(paths.stream().anyMatch(path -> matches(lockPath, path))) {
				processes.add(new BaseProcess(processId, null, processPath));
			}
		});
		return getSet(processes);
	}

	@Override
	public Map<Path, Collection<BaseProcess>> getProcessesThatLocksAsMap(@NonNull Collection<Path> paths) {
		Map<Path, Collection<BaseProcess>> pathVsProcesses = new ConcurrentHashMap<>();

		consumeHandleInfo((lockPath, processId, processPath) ->{

			// Each handle is credited only to the first path, in iteration order, that matches it.
			// With C:\data listed before C:\data\a.txt, a lock on a.txt lands under C:\data alone.
			Optional<Path> optional = paths.stream().filter(path -> matches(lockPath, path)).findFirst();

			optional.ifPresent(path -> {
				Collection<BaseProcess> processes = pathVsProcesses.computeIfAbsent(path, k -> ConcurrentHashMap.newKeySet());
				processes.add(new BaseProcess(processId, null, processPath));
			});
		});

		// Sets are frozen only after the scan has finished filling them. Paths with no hits then
		// get an empty set, so every queried path appears as a key.
		pathVsProcesses.replaceAll((path, processes) -> Collections.unmodifiableCollection(processes));

		paths.forEach(path -> pathVsProcesses.putIfAbsent(path, Collections.emptySet()));

		return Collections.unmodifiableMap(pathVsProcesses);
	}

}

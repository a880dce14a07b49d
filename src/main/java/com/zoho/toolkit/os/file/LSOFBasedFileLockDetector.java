/*
 * Finds locking processes on Unix by running lsof on each existing path and reading its output
 * lines after the header as COMMAND and PID columns. On macOS the name and pid are stored as
 * listed. Elsewhere, each new pid's executable path is then resolved with readlink on
 * /proc/<pid>/exe, one extra process per pid. Collection lookups query the paths in parallel into
 * one pid-ordered set, and the map form runs the single-path lookup per path.
 */
package com.zoho.toolkit.os.file;

import com.zoho.toolkit.commons.OSUtil;
import com.zoho.toolkit.commons.internal.process.ContentHandler;
import com.zoho.toolkit.commons.internal.process.Exec;
import com.zoho.toolkit.commons.internal.process.ProcessResult;
import com.zoho.toolkit.commons.internal.process.StreamHandlers;
import com.zoho.toolkit.os.process.BaseProcess;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;

class LSOFBasedFileLockDetector extends AbstractFileLockDetector {

	@Override
	public Collection<BaseProcess> getProcessesThatLocks(@NonNull Path path) {

		// A missing path, checked without following links, yields an empty set without running
		// lsof.
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			return Collections.emptySet();
		}

		Set<BaseProcess> processes = ConcurrentHashMap.newKeySet();
		addProcessesLocking(path, processes);

		return getSet(processes);
	}

	private void addProcessesLocking(Path path, Set<BaseProcess> processes) {
		// Directories use lsof +D, which searches the whole tree below them; plain files are
		// passed directly. Both are given as a normalized absolute path.
		String file = path.normalize().toAbsolutePath().toString();

		List<String> commands = Files.isDirectory(path) ? Arrays.asList("lsof", "+D", file) : Arrays.asList("lsof", file);

		if(OSUtil.isMac()){
			addProcessLockingForMac(processes, commands);
		}else{
			addProcessLockingForLinux(processes, commands);
		}
	}

	private void addProcessLockingForLinux(Set<BaseProcess> processes, List<String> commands) {
		// Ordered by pid alone, so lsof's one line per open file collapses to one entry per
		// process.
		Set<BaseProcess> newProcesses = new ConcurrentSkipListSet<>(Comparator.comparingInt(BaseProcess::pid));

		ContentHandler<Void> lsofContent = new AbstractContentHandler() {
			@Override
			protected void processContent(String content){
				try {
					// Limit 3 keeps just the first two columns apart. For example, "java 1234 user
					// ..." gives name java and pid 1234.
					String[] split = content.split("\\s+", 3);

					String processName = split[0];
					int processId = Integer.parseInt(split[1]);

					BaseProcess process = new BaseProcess(processId, processName, null);
					newProcesses.add(process);
				}catch(Exception e){
					throw new RuntimeException("Error while processing [" + content + "]", e);
				}
			}
		};

		Exec<Void> lsofExec = Exec.builder(commands).streamHandler(() -> {
			return StreamHandlers.streamHandler(lsofContent);
		}).build();

		execute(lsofExec);

		// Only processes not yet in the caller's set pay for a readlink, and their paths are
		// resolved in parallel before being added.
		newProcesses.parallelStream().filter(baseProcess -> !processes.contains(baseProcess)).map(baseProcess -> new BaseProcess(baseProcess.pid(), baseProcess.processName(), getProcessPathForLinux(baseProcess.pid()))).forEach(processes::add);
	}

	private String getProcessPathForLinux(int pid) {

		// Keeps the last line readlink prints on standard output, or null if it prints none; error
		// output is ignored.
		ContentHandler<String> processPathContentHandler = new ContentHandler<String>() {

			private String processPath;

			public void onInputContent(String content) {
				processPath = content;		
			}

			public void onErrorContent(String content) {

			}

			@Override
			public String result() {
				return processPath;
			}

		};


		List<String> processPathCmd = Arrays.asList("readlink", "-f", "/proc/" + pid + "/exe");

		Exec<String> pathExec = Exec.builder(processPathCmd).streamHandler(() -> {
			return StreamHandlers.streamHandler(processPathContentHandler);
		}).build();

		ProcessResult<String> execute = execute(pathExec);
		return execute.result();
	}

	private abstract static class AbstractContentHandler implements ContentHandler<Void> {

		/**
		 * Starts true and turns false at the first line starting with COMMAND, so lines before
		 * lsof's header, and the header itself, are never parsed.
		 */
		private boolean isFirstLine = true;

		public void onInputContent(String content) {

			// skip everything up to and including the lsof header line
			if (isFirstLine) {
				if (content.startsWith("COMMAND")) {
					isFirstLine = false;
				}
			} else {
				try {
					// A failing line is rethrown unchecked with its text in the message, which
					// ends that lsof run's handling.
					processContent(content);
				} catch (Exception e) {
					throw new RuntimeException("Error while processing [" + content + "]", e);
				}
			}

		}

		protected abstract void processContent(String content);

		public void onErrorContent(String content) {

		}

		@Override
		public Void result() {
			return null;
		}
	}

	/**
	 * Adds straight into the caller's set with no image path, so macOS results carry only name and
	 * pid.
	 */
	private static void addProcessLockingForMac(Set<BaseProcess> processes, List<String> commands){

		ContentHandler<Void> contentHandler = new AbstractContentHandler() {
			@Override
			protected void processContent(String content){

					String[] split = content.split("\\s+", 3);

					String processName = split[0];
					int processId = Integer.parseInt(split[1]);

					BaseProcess process = new BaseProcess(processId, processName, null);
					processes.add(process);

			}
		};

		Exec<Void> exec = Exec.builder(commands).streamHandler(() -> {
			return StreamHandlers.streamHandler(contentHandler);
		}).build();

		execute(exec);
	}

	/**
	 * Rewraps any failure from running the command as an unchecked RuntimeException.
	 */
	private static <R> ProcessResult<R> execute(Exec<R> exec) {
		try {
			return exec.execute();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Collection<BaseProcess> getProcessesThatLocks(@NonNull Collection<Path> paths) {
		// All parallel lsof runs add into this one pid-ordered set, so a process holding several
		// of the paths is listed once.
		Set<BaseProcess> processes = new ConcurrentSkipListSet<>(Comparator.comparingInt(BaseProcess::pid));

		paths.parallelStream().filter(path -> Files.exists(path, LinkOption.NOFOLLOW_LINKS)).forEach(path -> addProcessesLocking(path, processes));
		return getSet(processes);
	}

	@Override
	public Map<Path, Collection<BaseProcess>> getProcessesThatLocksAsMap(@NonNull Collection<Path> paths) {

		// Each path gets its own single-path lookup, run in parallel. toConcurrentMap throws
		// IllegalStateException if the collection holds the same path twice.
		Map<Path, Collection<BaseProcess>> pathVsProcesses = paths.parallelStream().collect(Collectors.toConcurrentMap(Function.identity(), this::getProcessesThatLocks));
		return Collections.unmodifiableMap(pathVsProcesses);
	}

}

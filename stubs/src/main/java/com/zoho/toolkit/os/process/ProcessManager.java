// Stand-in for the maker's OS toolkit: ends processes through java.lang.ProcessHandle.
package com.zoho.toolkit.os.process;

import java.util.concurrent.TimeUnit;

public class ProcessManager {

	private static final ProcessManager DEFAULT = new ProcessManager();

	public static ProcessManager defaultInstance() {
		return DEFAULT;
	}

	/**
	 * Ends the process forcibly and waits up to ten seconds for it to go; throws when there is no
	 * such process or it does not end.
	 */
	public void terminate(int pid) throws Exception {
		ProcessHandle handle = ProcessHandle.of(pid).orElseThrow(() -> new IllegalArgumentException("No process with pid " + pid));
		if (!handle.destroyForcibly()) {
			throw new IllegalStateException("Process " + pid + " could not be terminated");
		}
		handle.onExit().get(10, TimeUnit.SECONDS);
	}
}

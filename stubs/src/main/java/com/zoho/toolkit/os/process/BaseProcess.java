// Stand-in for the maker's OS toolkit: a running process as the file lock detectors report it.
package com.zoho.toolkit.os.process;

import java.util.Objects;

public class BaseProcess {

	private final int pid;
	private final String processName;
	private final String processPath;

	public BaseProcess(int pid, String processName, String processPath) {
		this.pid = pid;
		this.processName = processName;
		this.processPath = processPath;
	}

	public int pid() {
		return pid;
	}

	public String processName() {
		return processName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BaseProcess && ((BaseProcess) o).pid == pid;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(pid);
	}

	@Override
	public String toString() {
		return "[pid=" + pid + ", name=" + processName + ", path=" + processPath + "]";
	}
}

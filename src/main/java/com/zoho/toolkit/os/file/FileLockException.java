/*
 * Unchecked exception carrying the processes found locking a file. Its message ends with those
 * processes' text, and processes() returns a read-only view of the given collection.
 */
package com.zoho.toolkit.os.file;

import com.zoho.toolkit.os.process.BaseProcess;

import java.util.Collection;
import java.util.Collections;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class FileLockException extends RuntimeException {

	private final Collection<BaseProcess> processes;

	public FileLockException(String message, Collection<BaseProcess> processes) {
		super(message + " : " + processes);
		this.processes = Collections.unmodifiableCollection(processes);
	}

	public FileLockException(String message, Collection<BaseProcess> processes, Exception e) {
		super(message + " : " + processes, e);
		this.processes = Collections.unmodifiableCollection(processes);
	}

}

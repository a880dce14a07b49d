/*
 * Base for the lock detectors: the varargs lookups wrap their arrays as lists and hand them to the
 * collection overloads that each subclass implements.
 */
package com.zoho.toolkit.os.file;

import com.zoho.toolkit.os.process.BaseProcess;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

abstract class AbstractFileLockDetector implements FileLockDetector {

	@Override
	public final Collection<BaseProcess> getProcessesThatLocks(@NonNull Path... paths) {
		return getProcessesThatLocks(Arrays.asList(paths));
	}

	@Override
	public Map<Path, Collection<BaseProcess>> getProcessesThatLocksAsMap(@NonNull Path... paths) {
		return getProcessesThatLocksAsMap(Arrays.asList(paths));
	}

	<T> Set<T> getSet(Set<T> processes) {
		return processes.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(processes);
	}

}

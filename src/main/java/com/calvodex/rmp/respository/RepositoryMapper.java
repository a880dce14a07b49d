package com.calvodex.rmp.respository;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The operations running on one backup repository, per module, so that a repository is not
 * changed or removed while a backup or restore uses it. An operation is known by its id (the
 * backup or job id).
 */
public class RepositoryMapper {

	/** What uses a repository; ALL stands for every module when asking whether it is in use. */
	public enum Modules {
		ALL,
		EXCHANGE_BACKUP,
		EXCHANGE_REPOSITORY_CHANGE,
		SP_BACKUP,
		SP_RESTORE,
		SP_REPOSITORY_CHANGE,
		NODE_OPERATIONS
	}

	private final Long repositoryId;
	/**
	 * Concurrent maps and key sets let threads register, remove and check operations without
	 * locking.
	 */
	private final Map<Modules, Set<Long>> moduleVsOperations = new ConcurrentHashMap<>();

	public RepositoryMapper(Long repositoryId) {
		this.repositoryId = repositoryId;
	}

	public Long getRepositoryId() {
		return repositoryId;
	}

	public void registerOperation(Long operationId, Modules module) {
		// Registering the same id twice for a module keeps one entry.
		moduleVsOperations.computeIfAbsent(module, m -> ConcurrentHashMap.newKeySet()).add(operationId);
	}

	public void removeOperation(Long operationId, Modules module) {
		Set<Long> operations = moduleVsOperations.get(module);
		if (operations != null) {
			// An emptied set stays in the map; the checks test for emptiness, not presence. An
			// unknown id is ignored.
			operations.remove(operationId);
		}
	}

	/** Whether an operation of the module (of any module for ALL) runs on the repository. */
	public boolean isNodeInUse(Modules module) {
		// With ALL, any module with at least one operation makes the repository in use.
		if (module == Modules.ALL) {
			for (Set<Long> operations : moduleVsOperations.values()) {
				if (!operations.isEmpty()) {
					return true;
				}
			}
			return false;
		}
		Set<Long> operations = moduleVsOperations.get(module);
		return operations != null && !operations.isEmpty();
	}

	/** Whether the module runs the operation with this id on the repository. */
	public boolean isNodeInUse(Modules module, Long operationId) {
		// With ALL, the id is looked for under every module.
		if (module == Modules.ALL) {
			for (Set<Long> operations : moduleVsOperations.values()) {
				if (operations.contains(operationId)) {
					return true;
				}
			}
			return false;
		}
		Set<Long> operations = moduleVsOperations.get(module);
		return operations != null && operations.contains(operationId);
	}
}

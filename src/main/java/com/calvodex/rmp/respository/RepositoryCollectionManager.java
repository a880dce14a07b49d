package com.calvodex.rmp.respository;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One RepositoryMapper per repository, for the data repositories and, separately, for the search
 * (meta) repository that goes with each of them, shared by every module of the server.
 */
public class RepositoryCollectionManager {

	/**
	 * This one instance is shared by every caller in the process.
	 */
	private static final RepositoryCollectionManager COLLECTION_MANAGER = new RepositoryCollectionManager();

	private final ConcurrentHashMap<Long, RepositoryMapper> repositories = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Long, RepositoryMapper> metaRepositories = new ConcurrentHashMap<>();

	private RepositoryCollectionManager() {
	}

	public static RepositoryCollectionManager getCollectionManager() {
		return COLLECTION_MANAGER;
	}

	/** The operations on the data repository with this id. */
	public RepositoryMapper getRepositoryObject(Long repositoryId) {
		// computeIfAbsent creates at most one mapper per id even under concurrent calls, so every
		// module sees the same registrations. Mappers are never removed here.
		return repositories.computeIfAbsent(repositoryId, RepositoryMapper::new);
	}

	/** The operations on the search (meta) repository of the data repository with this id. */
	public RepositoryMapper getMetaRepositoryObject(Long repositoryId) {
		// This is a separate map, so the same id gives a mapper distinct from the data
		// repository's.
		return metaRepositories.computeIfAbsent(repositoryId, RepositoryMapper::new);
	}
}

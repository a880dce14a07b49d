package com.calvodex.rmp.respository;

/**
 * Constants of the backup repositories (table RMPStorageRepository). A repository's type is
 * stored as the index of its type in RepositoryTypes.repositoryTypes, so new types go at the end.
 */
public class RepositoryConstants {

	public enum RepositoryTypes {
		/** A folder on the product server. */
		LOCAL,
		/** A network share reached with a user account. */
		SHARED,
		AWS_S3,
		WASABI,
		AZURE_BLOB,
		AZURE_FILES,
		/** A folder on another server of the installation. */
		ONPREMISES;

		/** The types by stored index. */
		public static final RepositoryTypes[] repositoryTypes = values();

		/**
		 * The stored type is the ordinal. Inserting or reordering constants changes what stored
		 * rows mean.
		 */
		public final int repositoryType;

		RepositoryTypes() {
			this.repositoryType = ordinal();
		}

		/** The name of the type stored as this index; null when there is none. */
		public static String getRepositoryType(int repositoryType) {
			// An index out of range, including the -1 used for an unknown repository, gives null.
			return (repositoryType >= 0 && repositoryType < repositoryTypes.length) ? repositoryTypes[repositoryType].name() : null;
		}
	}

	/** Path ids with a fixed meaning in the data path table of a repository. */
	public enum DefaultPathIds {
		/** Data backed up before per-path storage, kept in the repository's main folder. */
		OLDFORMAT(0L),
		/** Every data path of the repository. */
		ALL(-1L);

		public final Long pathId;

		DefaultPathIds(Long pathId) {
			this.pathId = pathId;
		}
	}
}

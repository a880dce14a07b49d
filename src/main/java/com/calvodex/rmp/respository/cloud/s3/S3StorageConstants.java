package com.calvodex.rmp.respository.cloud.s3;

import com.calvodex.rmp.util.ResourceBundleUtil;

/**
 * Message keys for the error codes of the S3 compatible storages: the codes the native storage
 * library answers (0 to 5) and the checks made before a storage is added, edited or deleted (6 to 8).
 */
public class S3StorageConstants {

	/**
	 * Codes outside 0 to 8, negative ones included, give the unknown error key. Each value is a
	 * message key; getI18NString turns it into text.
	 */
	public static String getErrorMessage(int errorCode) {
		switch (errorCode) {
			case 0:
				return "rmp.admin.repo.connected";
			case 1:
				return "rmp.admin.repo.s3.invalid_credentials";
			case 2:
				return "rmp.admin.repo.s3.bucket_not_found";
			case 3:
				return "rmp.admin.repo.s3.access_denied";
			case 4:
				return "rmp.admin.repo.s3.invalid_region";
			case 5:
				return "rmp.admin.repo.s3.connection_failed";
			case 6:
				return "rmp.admin.repo.s3.storage_already_exists";
			case 7:
				return "rmp.admin.repo.s3.name_already_exists";
			case 8:
				return "rmp.admin.repo.s3.storage_in_use";
			default:
				return "rmp.common.unknown_error";
		}
	}

	/** The text of a message key, for the audit entries. */
	public static String getI18NString(String key) {
		return ResourceBundleUtil.parseI18NKey(key);
	}
}

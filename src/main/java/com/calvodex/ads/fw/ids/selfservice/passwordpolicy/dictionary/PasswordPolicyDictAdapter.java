package com.calvodex.ads.fw.ids.selfservice.passwordpolicy.dictionary;

import org.json.JSONObject;

/**
 * Storage of the dictionary files used by the password policy dictionary rule.
 */
public interface PasswordPolicyDictAdapter {

	/**
	 * Folder, as a common file path, that holds the dictionary files.
	 */
	String getFileDirectoryPath();

	/**
	 * Opens a dictionary file; the stream is under FILE_INPUT_STREAM. With isFullPath false the name
	 * is that of a file in the dictionary folder.
	 */
	JSONObject readFile(String fileName, boolean isFullPath) throws Exception;
}

package com.calvodex.ads.fw.ids.selfservice.passwordpolicy.dictionary;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Dictionary files are common files under passwordpolicy/dictionary, joined with the platform's
 * separator.
 */
public class OnPremPasswordPolicyDictImpl implements PasswordPolicyDictAdapter {

	private static final String DICTIONARY_FOLDER = "passwordpolicy" + File.separator + "dictionary";

	@Override
	public String getFileDirectoryPath() {
		return DICTIONARY_FOLDER;
	}

	@Override
	public JSONObject readFile(String fileName, boolean isFullPath) throws Exception {
		// FILE_NAME keeps the name as passed, not the joined path.
		String path = isFullPath ? fileName : getFileDirectoryPath() + File.separator + fileName;
		InputStream inputStream = ObjectFactory.getInstance().getFileAdapter().readCommonFile(path);
		// The stream is left open; whoever reads FILE_INPUT_STREAM must close it.
		return new JSONObject().put("FILE_NAME", fileName).put("FILE_INPUT_STREAM", inputStream);
	}
}

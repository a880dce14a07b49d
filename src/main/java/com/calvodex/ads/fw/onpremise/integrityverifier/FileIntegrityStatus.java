/*
 * Lists outcomes of a file integrity check, each with a default English message. The outcomes run
 * from missing inputs and keystore problems through signature and manifest failures to SUCCESS and
 * FAILURE. getMessage looks up a localized text through I18NUtil when an entry has a key. It falls
 * back to the default message when there is no key or when the lookup just returns the key.
 */
package com.calvodex.ads.fw.onpremise.integrityverifier;

import com.calvodex.ads.fw.common.i18n.I18NUtil;

public enum FileIntegrityStatus
{
	PASSWORD_NOT_SUPPLIED("Keystore password not provided."),
	FILE_NOT_MATCH("Either File is not provided or it does not match the required File Format."),
	NO_KEYSTORE_FILE("Keystore File not found. Kindly Import Certificate before installing this File."),
	FILE_DOES_NOT_EXIST("File does not exist."),
	NO_CERTIFICATES("Certificates are not specified. Please contact support."),
	UNABLE_TO_PARSE_SIGNATURE_FILE("Unable to parse Signature File. Please contact support."),
	FILE_NOT_SIGNED("Given File is not signed. It is not recommended to install this File as it may have been tampered. Please contact support."),
	CONTENTS_NOT_SIGNED("Contents of the given File are not signed. It is not recommended to install this File as it may have been tampered. Please contact support."),
	CONTENTS_MODIFIED("Contents of the given File are modified. It is not recommended to install this File. Please contact support."),
	SIGNATURE_DOES_NOT_MATCH("Signature does not match with any available certificates. Please import valid certificate or contact support."),
	CONTENTS_SIGNED_WITH_DIFFERENT_CERTIFICATE("Contents of the given File are signed with a different certificate."),
	DIGEST_NOT_FOUND("Checksum file not found in the File. It is not recommended to install this File. Please contact support."),
	EMPTY_MANIFEST("Manifest file is empty in the given File. Please contact support."),
	SIGNED_WITH_BLACKLISTED_CERTIFICATE("The given File is signed with a blacklisted certificate. It is not safe to install this File. "),
	FILE_FORMAT_NOT_PROVIDED("File Format not provided."),
	SUCCESS("Verification of File Integrity is successful"),
	FAILURE("Signature verification for the File has failed. The File may have been tampered. Please contact support.");

	String key;
	String defaultValue;

	/**
	 * Every constant above uses this one-argument form, so key is null for all of them and
	 * getMessage returns defaultValue directly.
	 */
	FileIntegrityStatus(String defaultValue)
	{
		this(null,defaultValue);
	}

	FileIntegrityStatus(String key,String defaultValue)
	{
		this.key = key;
		this.defaultValue = defaultValue;
	}

	public String getMessage()
	{
		if(key == null)
		{
			return defaultValue;
		}
		String resourceValue = I18NUtil.getMessage(key, new String[0]);
		// A lookup result equal to the key itself is taken as a missing translation, so the
		// default message is used instead.
		return resourceValue.equals(key) ? defaultValue : resourceValue;
	}
}

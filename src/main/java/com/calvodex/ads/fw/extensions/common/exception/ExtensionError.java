/*
 * Catalogues the error conditions of the extension module, each pairing a module-qualified code,
 * an HTTP status, a title and a log level. Each entry passes a two-digit suffix, and the
 * constructor prefixes it with the six-digit module code, so getCode returns an eight-digit
 * string. Most titles are message keys; two entries carry literal English text instead.
 * ExtensionException wraps an entry, and CommonExtensionAPI parses its code as a number to choose
 * the response status.
 */
package com.calvodex.ads.fw.extensions.common.exception;

import com.calvodex.ads.fw.common.exception.ADSErrorInterface;

import java.util.logging.Level;

public enum ExtensionError implements ADSErrorInterface {

	/**
	 * Extension Errors - 000201 <br>
	 * Note: If need to add more errors, add at the end
	 */
	/*0*/EXTENSION_NOT_FOUND 				( "00", 404, 		"ads.extension.error.title.extension_not_found"),
	/*1*/EXTENSION_VERSION_NOT_FOUND 		( "01", 404, 		"ads.extension.error.title.extension_version_not_found"),

	/*2*/REVIEW_PORTAL_UNREACHABLE			( "02", 500, 		"ads.extension.error.title.review_portal_unreachable"),
	/*3*/REVIEW_PORTAL_ACTION_FAILURE		( "03", 422,		"ads.extension.error.title.review_portal_action_failure"),
	/*4*/SIGMA_ACTION_FAILURE				( "04", 422, 		"ads.extension.error.title.sigma_action_failure"),
	
	
	/**Extension Profile Errors.*/
	/*5*/PROFILE_ALREADY_EXISTS				( "05", 400, 		"ads.extension.error.title.profile_already_exists"),
	/*6*/NO_CHANGES_IN_PROFILE				( "06", 400, 		"ads.extension.error.title.duplicate_extension_profile"),
	/*7*/EXTENSION_PROFILE_NOT_FOUND		( "07", 404, 		"ads.extension.error.title.profile_not_found"),
	/*8*/INVALID_EXTENSION_PROFILES			( "08", 400, 		"ads.extension.error.title.invalid_extension_profiles"),
	/*9*/INVALID_EXTENSION_PROFILE_INPUT	( "09", 400, 		"ads.extension.error.title.invalid_extension_profile_input"),
	
	/**Extension Install Errors.*/
	/*10*/EXTENSION_ALREADY_INSTALLED		( "10", 400, 		"ads.extension.already.installed", Level.SEVERE),
	/*11*/EXTENSION_NOT_COMPATIBLE			( "11", 400, 		"ads.extension.version.not.compatible_with_product_version", Level.SEVERE),
	/*12*/INVALID_EXTENSION_URL				( "12", 400, 		"ads.extension.installation.invalid_url_message", Level.SEVERE),
	/*13*/EXTENSION_SHARE_FAILED			( "13", 422,		"ads.extension.error.title.extension_share_failed"),
	/*14*/EXTENSION_NOT_PUBLISHED			( "14", 404, 		"Extension not published."),
	/*15*/EXTENSION_NOT_AVAILABLE_FOR_PUBLIC( "15", 400, 		"No public versions available."),
	/*16*/ZIP_FILE_MAX_SIZE_EXCEEDED		( "16", 400, 		"ads.extension.error.title.zip_file_max_size_exceeded"),
	/*17*/INVALID_PARAMETERS				( "17", 400, 		"ads.statuscode.displaytext.invalidparams"),
	/*18*/EXTENSION_PROFILE_LIMIT_EXCEEDED	( "18", 400, 		"ads.extension.error.title.extension_profile_limit_exceeded"),

	/*19*/INCOMPATIBLE_PRODUCT_VERSION		( "19", 400, 		"ads.extension.error.title.extension_incompatible_product_version"),

	/*20*/INVALID_EXTENSION_FILE        ( "20", 400,      "ads.extension.error.title.invalid_extension_zip"),
	/*21*/EXTENSION_DOWNGRADE       ( "21", 400,      "ads.extension.error.title.downgrade_extension_zip"),
	/*22*/EXTENSION_CERTIFICATE_MISSING ( "22", 400,      "ads.extension.error.title.extension_certificate_missing"),
	/*23*/EXTENSION_INTEGRITY_FAILURE ( "23", 400, "ads.extension.integrity.state.failure"),
	/**
	 * The semicolon ends the constant list. Nothing checks that suffixes are unique, so a repeated
	 * suffix would give two entries the same code.
	 */
	;

	private final static String MODULE_CODE = "000201";

	private final int httpStatus;
	private final String code;
	private final String title;
	private final Level logLevel;

	/**
	 * The shorter constructors chain downward and fill in defaults: a missing title becomes the
	 * internal-error key, a missing status becomes 500, and a missing level becomes INFO. Every
	 * entry above uses the three- or four-argument form, so only the level default is in use.
	 */
	private ExtensionError(String code) {
		this(code, "ads.common.error.internal_error");
	}

	private ExtensionError(String code, String title) {
		this(code, 500, title);
	}

	private ExtensionError(String code, int httpStatus, String title) {
		this(code, httpStatus, title, Level.INFO);
	}

	private ExtensionError(String code, int httpStatus, String title, Level logLevel) {
		this.httpStatus = httpStatus;
		// The suffix is concatenated, not added, which keeps leading zeros: suffix "05" gives
		// "00020105".
		this.code = MODULE_CODE + code;
		this.title = title;
		this.logLevel = logLevel;
	}

	public int getStatus() {
		return this.httpStatus;
	}

	@Override
	public String getCode() {
		return this.code;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	public Level getLoggingLevel() {
		return logLevel;
	}
}

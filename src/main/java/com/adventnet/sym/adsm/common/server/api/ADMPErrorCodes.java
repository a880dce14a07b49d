/*
 * Holds the eight-digit string codes used to report REST and login failures, as constants on a
 * subclass of RestAPIErrorHandlerImpl. AuthenticationAPIErrorHandler compares an incoming code
 * with these constants using equals to choose a message key, so a code is matched by its text, not
 * by the constant's name.
 */
package com.adventnet.sym.adsm.common.server.api;

import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;

/**
 * Inherits RestAPIErrorHandlerImpl but adds no behaviour. The other classes shown only read its
 * static fields, for example ADMPErrorCodes.INVALID_CREDENTIALS.
 */
public class ADMPErrorCodes extends RestAPIErrorHandlerImpl {

	/**
	 * Codes come in two runs, 00001001 to 00001005 and 00001101 to 00001154, and each value is
	 * distinct. Matching is by string equality, so if two constants shared a value, the earlier
	 * branch in getAPIStatusForAuthentication would win for both.
	 */
	public static final String USER_NOT_AUTH = "00001001";
	public static final String API_NOT_AUTH = "00001002";
	public static final String NOT_LICENSED = "00001003";
	public static final String NO_RESULT_FOUND = "00001004";
	public static final String REQUEST_CREATION_ERROR = "00001005";
	/**
	 * Not every code here has a branch in getAPIStatusForAuthentication. This one, like
	 * INVALID_API_KEY, falls through to the inherited getErrorProperties. If that gives nothing,
	 * the result is a status whose message is the code string itself.
	 */
	public static final String NO_ATTRIB_PERMISSION="00001101";
	public static final String CREATE_USER_COUNT_EXIT="00001102";
	public static final String URL_CONNECTION_EXCEP="00001103";
	public static final String INVALID_AUTHENTICATION="00001104";
	public static final String MANDATORY_ATTRIBS_MISSING="00001105";
	public static final String TEMPLATE_NOT_FOUND="00001106";
	public static final String UNAUTHORIZED_TEMPLATE="00001107";
	public static final String USER_ACC_IS_NOT_ACTIVE = "00001108";
	public static final String UNAUTHORIZED_CONTAINER="00001109";
	public static final String NOT_SUPER_ADMIN_TO_CONFIGURE_TRUST = "00001110";
	public static final String INVALID_API_KEY="00001111";
	public static final String INVALID_PRODUCT_NAME = "00001112";
	public static final String INVALID_INPUT_FORMAT = "00001113";
	public static final String AUTHTOKEN_EXPIRED = "00001114";
	public static final String INVALID_AUTHTOKEN = "00001115";
	public static final String ADDITIONAL_HDT_NOT_PURCHASED = "00001116";
	public static final String REFERRER_NOT_FOUND = "00001117";
	public static final String UNAUTHORIZED_ACTION = "00001118";
	/**
	 * Maps to the login key for a wrong login name or password. The same string is passed as the
	 * third argument of getFormattedStatus, so the returned status carries the code unchanged.
	 */
	public static final String INVALID_CREDENTIALS = "00001119";
	public static final String USER_ACC_BLOCKED = "00001120";
	public static final String ACCESS_DENIED = "00001121";
	public static final String NO_SUCH_USER_ACC_CONFIGURED = "00001122";
	public static final String NO_PWD_CONFIGURED_FOR_ACC = "00001123";
	public static final String NO_SUCH_USER_CONFIGURED = "00001124";
	public static final String NO_SUCH_ACC_CONFIGURED = "00001125";
	public static final String ACCESS_TO_PRODUCT_DISABLED = "00001126";
	public static final String USER_DISABLED_IN_ADMP = "00001127";
	public static final String USER_ACC_DISABLED_IN_ADMP = "00001128";
	public static final String USER_ACC_LOCKED_IN_ADMP = "00001129";
	public static final String ADDITIONAL_REVIEWER_NOT_PURCHASED = "00001130";
	public static final String USER_ALREADY_LOGGED_IN = "00001131";
	public static final String LOGIN_NOT_ALLOWED_USE_ADSSP = "00001132";
	public static final String ADSSP_NOT_SUPPORTED = "00001133";
	public static final String CONTACT_ADMIN_TO_ENABLE_ADSSP = "00001134";
	public static final String USER_FORCED_OUT = "00001135";
	public static final String ACC_NOT_CONFIGURED_AS_HDT = "00001136";
	public static final String FORCE_SAML_LOGON_RESTRICTION = "00001137";
	public static final String NOT_INTEGRATED = "00001138";
	public static final String NOT_TIGHT_INTEGRATED = "00001139";
	public static final String INVALID_PWD_TYPE = "00001140";
	/**
	 * The PURCHASE_*, *_LIMIT_EXCEEDED and FREE_EDITION_* codes have no branch in
	 * AuthenticationAPIErrorHandler. Their text therefore comes only from the inherited handler
	 * or, failing that, from the raw code.
	 */
	public static final String PURCHASE_ADDITIONAL_HDT = "00001141";
	public static final String HDT_LIMIT_EXCEEDED_TRIAL = "00001142";
	public static final String HDT_LIMIT_EXCEEDED = "00001143";
	public static final String PURCHASE_ADDITIONAL_REVIEWERS = "00001144";
	public static final String REVIEWERS_LIMIT_EXCEEDED_TRIAL = "00001145";
	public static final String REVIEWERS_LIMIT_EXCEEDED = "00001146";
	public static final String PURCHASE_ADDITIONAL_REQUESTERS = "00001147";
	public static final String REQUESTERS_LIMIT_EXCEEDED_TRIAL = "00001148";
	public static final String REQUESTERS_LIMIT_EXCEEDED = "00001149";
	public static final String FREE_EDITION_REQUESTERS = "00001150";
	public static final String FREE_EDITION_DELEGATION = "00001151";
	public static final String FREE_EDITION_REVIEWERS = "00001152";
	public static final String LIMITED_EDITION = "00001153";
	public static final String MOBILE_ACCESS_DENIED = "00001154"; // No I18N
}

package com.calvodex.wsmfw.apf.module.oauth;

import com.calvodex.ads.fw.common.i18n.I18N;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Errors of the APF OAuth provider. The message of each error is read from the product's I18N
 * bundle under "apf.oauth.error." followed by the lower-case constant name; the bundle returns the
 * key itself when it holds no text for it.
 */
public enum APFOAuthErrorCode {
	ALGORITHM_NOT_FOUND,
	APP_NOT_ENABLED,
	CLIENT_SECRET_MISMATCH_CSB,
	CLIENT_SECRET_MISMATCH_CSP,
	CODE_CHALLENGE_MISMATCH,
	CODE_VERIFIER_LENGTH,
	CODE_VERIFIER_NOT_FOUND,
	DISABLED_RESPONSE_TYPE,
	INVALID_ACCESS_TOKEN,
	INVALID_AUTHORIZATION_CODE,
	INVALID_AUTHORIZATION_HEADER,
	INVALID_AUTHORIZATION_HEADER_CSB,
	INVALID_AUTHORIZE_REQUEST,
	INVALID_CLIENT_ASSERTION,
	INVALID_CLIENT_AUTHENTICATION,
	INVALID_CLIENT_AUTHENTICATION_REVOKE,
	INVALID_CLIENT_CREDENTIAL_CSB,
	INVALID_CLIENT_ID,
	INVALID_CLIENT_ID_CS,
	INVALID_CLIENT_ID_CSB,
	INVALID_CLIENT_ID_CSJ,
	INVALID_CLIENT_ID_CSP,
	INVALID_GRANT_TYPE,
	INVALID_HS_KEY_ALGORITHM,
	INVALID_KEY_ALGORITHM,
	INVALID_MISSING_PARAMETERS_AUTHORIZE,
	INVALID_OAUTH_REQUEST,
	INVALID_QUERY_RESPONSE_MODE,
	INVALID_REDIRECT_URI,
	INVALID_REFRESH_TOKEN,
	INVALID_RESPONSE_MODE,
	INVALID_RESPONSE_TYPE,
	INVALID_TOKEN_TYPE_REVOKE,
	MISMATCH_TOKEN_REQUEST,
	MISSING_PARAMETERS_CODE,
	MISSING_PARAMETERS_REFRESHTOKEN,
	MISSING_PARAMS_REVOKE,
	MULTIPLE_CLIENT_AUTHENTICATION,
	NOT_ENABLED_CS,
	NOT_ENABLED_PKJ,
	NOT_ENABLED_REFRESHTOKEN,
	NO_CLIENTSECRET_FOUND_CSB,
	NO_CLIENTSECRET_FOUND_CSP,
	NO_CODE_CHALLENGE,
	NO_GRANT_TYPE,
	SCOPE_NOT_LISTED,
	SIGNATURE_VERIFICATION_FAILED_CSJ,
	SIGNATURE_VERIFICATION_FAILED_PKJ,
	USER_ACCESS_REVOKED,
	USER_NOT_ASSIGNED;

	private static final Logger LOGGER = Logger.getLogger(APFOAuthErrorCode.class.getName());

	public String getI18nKey() {
		return "apf.oauth.error." + name().toLowerCase(Locale.ROOT);
	}

	/** The message of this error in the product's language; the key itself if it cannot be read. */
	public String getI18nMsg() {
		try {
			return I18N.getInstance().getBundle().getString(getI18nKey());
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to read the message of " + name(), e);
			return getI18nKey();
		}
	}

	/** The message with {0} replaced by value; without a {0} the value is appended. */
	public String getI18nMsgWithValue(String value) {
		String msg = getI18nMsg();
		return msg.contains("{0}") ? MessageFormat.format(msg, value) : msg + " " + value;
	}
}

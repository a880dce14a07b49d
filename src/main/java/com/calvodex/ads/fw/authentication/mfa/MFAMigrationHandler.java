/*
 * Keeps the MFA tables in step with the TFA tables, so that both stores hold the same factor
 * settings, user enrollments, backup codes and used one-time codes. Each public method that writes
 * to the MFA tables first checks isMFAEnabled, which reads a properties file once and caches the
 * flag, so nothing is written while MFA is off. Configuration handlers find the Login module's
 * access rule and each mode's factor config id through getAccessRuleId and getAuthnFactorConfigId,
 * then update rule, link and enrollment rows. Migration methods copy TFA configuration and
 * per-user enrollment into the MFA tables. Most methods log failures instead of throwing them.
 */
package com.calvodex.ads.fw.authentication.mfa;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorTOTPUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.StrUtil;

import jakarta.transaction.TransactionManager;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MFAMigrationHandler {

	/**
	 * Cached result of isMFAEnabled. Null means the properties file has not been read yet; after
	 * the first call it holds true or false for as long as the class stays loaded.
	 */
	private static Boolean isMFAEnabled = null;
	/**
	 * Factor names as stored in the NAME column of AUTHN_FACTOR_TABLE. Each of the three accepted
	 * TFA mode names maps to one of these, and getDefaultDisplayName keys its resource strings on
	 * the same literals.
	 */
	private static final String	GOOGLE_AUTHN_FACTOR_NAME = "GoogleAuthenticator";
	private static final String	EMAIL_AUTHN_FACTOR_NAME = "EmailAuthenticator";
	private static final String	BACKUP_AUTHN_FACTOR_NAME = "BackupCodeAuthenticator";
	/**
	 * Endpoint NAME that getAccessRuleId joins on. Together with a module name such as
	 * PRODUCT_LOGIN_MODULE_NAME, it selects the access rule that the enable, disable and trust
	 * handlers update.
	 */
	private static final String PRODUCT_ENDPOINT = "IdentityServer";
	public static final String PRODUCT_LOGIN_MODULE_NAME = "Login";
	public static final String PRODUCT_SENSITIVERESOURCES_MODULE_NAME = "SensitiveResources";
	public static final List<String> PRODUCT_SENSITIVERESOURCES_MODULE_MAIL_PARAMS = new ArrayList<>(Arrays.asList("SUBJECT_SENSITIVE_RESOURCES", "MESSAGE_SENSITIVE_RESOURCES"));

	/**
	 * Endpoint tables form a chain. An endpoint has modules, a module has access rules, and an
	 * access rule has authentication settings and link rows to factor configs, with
	 * VERIFICATION_ORDER and IS_MANDATORY on each link.
	 */
	private static final String ENDPOINT_TABLE = "IDSFwEndpoint";
	private static final String ENDPOINT_MODULE_TABLE = "IDSFwEndpointModule";
	private static final String ENDPOINT_ACCESS_RULE_TABLE = "IDSFwEndpointAccessRule";
	private static final String ENDPOINT_ACCESS_RULE_AUTHN_SETTINGS_TABLE = "IDSFwEndpointAuthnRule";
	private static final String ENDPOINT_AUTHN_RULE_VS_FACTOR_CONFIG_TABLE = "IDSFwEndpointAuthnRuleVsAuthnFactorConfig";

	/**
	 * AUTHN_FACTOR_TABLE lists the factor types by NAME and FACTOR_ID. AUTHN_FACTOR_CONFIG_TABLE
	 * holds the configuration row for a type, with IS_ENABLED. The TOTP and email tables hold
	 * type-specific settings keyed by AUTHN_FACTOR_CONFIG_ID.
	 */
	private static final String AUTHN_FACTOR_TABLE = "IDSAuthnFwFactor";
	private static final String AUTHN_FACTOR_CONFIG_TABLE = "IDSAuthnFwFactorConfig";
	private static final String AUTHN_FACTOR_TOTP_CONFIG_TABLE = "IDSAuthnFwFactorTOTPConfig";
	private static final String AUTHN_FACTOR_EMAIL_CONFIG_TABLE = "IDSAuthnFwFactorEmailConfig";

	/**
	 * Per-user MFA tables. The user enrollment row is keyed by USER_ID. Each enrolled factor
	 * config gets a link row whose UNIQUE_ID is what TOTP and backup-code rows store as
	 * FACTOR_CONFIG_ENROLLMENT_ID. Tokens and claimed OTP rows are keyed by USER_ENROLLMENT_ID.
	 */
	private static final String USER_ENROLLMENT_TABLE = "IDSAuthnFwUserEnrollment";
	private static final String USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE = "IDSAuthnFwUserEnrollmentVsFactorConfig";
	private static final String TOTP_ENROLLMENT_TABLE = "IDSAuthnFwFactorTOTPEnrollment";
	private static final String BACKUP_CODE_ENROLLMENT_TABLE = "IDSAuthnFwFactorBackupCodeEnrollment";
	private static final String CLAIMED_OTP_BUFFER = "IDSAuthnFwClaimedOTPBuffer";
	private static final String AUTHN_TOKEN_TABLE = "IDSAuthnFwAuthnToken";

	private static final String ENROLLMENTSETTINGS_TABLE = "IDSAuthnFwEnrollmentSettings";
	private static final String ENROLLMENTSETTINGS_VS_FACTORCONFIG_TABLE = "IDSAuthnFwEnrollmentSettingsVsFactorConfig";

	private static final String NAME = "NAME";
	private static final String USER_ID = "USER_ID";
	private static final String UNIQUE_ID = "UNIQUE_ID";
	private static final String ENDPOINT_ID = "ENDPOINT_ID";
	private static final String ENDPOINT_MODULE_ID = "ENDPOINT_MODULE_ID";
	private static final String ACCESS_RULE_ID = "ACCESS_RULE_ID";
	private static final String ENDPOINT_ACCESS_RULE_ID = "ENDPOINT_ACCESS_RULE_ID";
	private static final String ACCESS_TYPE_FLAG = "ACCESS_TYPE_FLAG";
	private static final String IS_MFA_TRUST_ALLOWED = "IS_MFA_TRUST_ALLOWED";
	private static final String MFA_TRUST_PERIOD = "MFA_TRUST_PERIOD";
	private static final String MFA_TRUST_PERIOD_UNIT_TYPE = "MFA_TRUST_PERIOD_UNIT_TYPE";
	private static final String FACTOR_ID = "FACTOR_ID";
	private static final String AUTHN_FACTOR_ID = "AUTHN_FACTOR_ID";
	private static final String FACTOR_CONFIG_ID = "FACTOR_CONFIG_ID";
	private static final String AUTHN_FACTOR_CONFIG_ID = "AUTHN_FACTOR_CONFIG_ID";
	private static final String ISSUER_TEXT = "ISSUER_TEXT";
	private static final String OTP_LENGTH = "OTP_LENGTH";
	private static final String IS_RESEND_ALLOWED = "IS_RESEND_ALLOWED";
	private static final String IS_ENABLED = "IS_ENABLED";
	private static final String IS_MANDATORY = "IS_MANDATORY";
	private static final String VERIFICATION_ORDER = "VERIFICATION_ORDER";
	private static final String USER_ENROLLMENT_ID = "USER_ENROLLMENT_ID";
	private static final String CREATED_TIME = "CREATED_TIME";
	private static final String ENROLLED_TIME = "ENROLLED_TIME";
	private static final String ENROLLMENT_STATUS = "ENROLLMENT_STATUS";
	private static final String FACTOR_ENROLLMENT_STATUS = "FACTOR_ENROLLMENT_STATUS";
	private static final String FACTOR_CONFIG_ENROLLMENT_ID = "FACTOR_CONFIG_ENROLLMENT_ID";
	private static final String SECRET_KEY = "SECRET_KEY";
	private static final String CODE_TEXT = "CODE_TEXT";
	private static final String TIME_STAMP = "TIME_STAMP";
	private static final String OTP = "OTP";
	private static final String CLOCK_DRIFT_FACTOR = "CLOCK_DRIFT_FACTOR";
	private static final String TOTP_TIME_STEP = "TOTP_TIME_STEP";

	/**
	 * TOTP window defaults. isTOTPUsed uses a 30 second step and a drift factor of 2 when the TOTP
	 * config has none. isTOTPUsedFwTFA uses a variance of 5 steps when the mode properties omit
	 * TOTP_TIME_VARIANCE.
	 */
	public static final int DEFAULT_TIME_STEP = 30;
	public static final int DEFAULT_CLOCK_DRIFT_FACTOR = 2;
	public static final int DEFAULT_VARIANCE = 5;

	/**
	 * Values written to ACCESS_TYPE_FLAG. isMFAConfiguredForAnyModule treats an access rule as
	 * active only when it holds ACCESS_TYPE_FLAG_ENABLED.
	 */
	private static final long ACCESS_TYPE_FLAG_DISABLED = 2L;
	private static final long ACCESS_TYPE_FLAG_ENABLED = 3L;
	/**
	 * Status written to ENROLLMENT_STATUS and FACTOR_ENROLLMENT_STATUS on every enrollment and
	 * link row this class creates.
	 */
	private static final int  ENROLLMENT_STATUS_ENROLLED = 3;

	private static final String ENROLLMENT_SETTINGS_ID = "ENROLLMENT_SETTINGS_ID";
	private static final String IS_ENROLLMENT_MANDATORY = "IS_ENROLLMENT_MANDATORY";
	private static final String DISPLAY_NAME = "DISPLAY_NAME";

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * Reads ids.authn.enabled from conf/ids-authn.properties under the server.home system
	 * property. The file is read at most once and the answer is cached in the static field; after
	 * that, every call returns the cached value without touching the file.
	 */
	public static Boolean isMFAEnabled() {//No I18N

		// The outer null check avoids taking the class lock once the flag is cached. The inner
		// check under the lock stops a second waiting thread from reading the file again.
		if (isMFAEnabled == null) {
			synchronized (MFAMigrationHandler.class) {
				if (isMFAEnabled == null) {
					// The field is set to false before the read. A missing file, an unreadable
					// file or an exception therefore caches false, and the file is not retried
					// later.
					isMFAEnabled = false;
					String propLocation = System.getProperty("server.home") + File.separator +  "conf" + File.separator +"ids-authn.properties";//NO I18N
					try (FileReader fileReader = new FileReader(propLocation)){
						Properties authnProperties = new Properties();
						authnProperties.load(fileReader);
						// Boolean.parseBoolean gives true only for the text "true", in any letter
						// case. Any other value, or an absent property, gives false.
						isMFAEnabled = Boolean.parseBoolean(authnProperties.getProperty("ids.authn.enabled"));//NO I18N
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,"MFAMigrationHandler.isMFAEnabled:: Exception while reading the ids-authn.properties file - ", e);//No I18N
					}
				}
			}
		}
		return isMFAEnabled;
	}

	/**
	 * Per-user variant. When the TFA_USER_SPECIFIC_APIS_SUPPORT feature is on and both names are
	 * non-empty, it asks the class named by the MULTI_FACTOR_AUTH_IMPL_CLASS product parameter.
	 * Otherwise it falls back to the global check.
	 */
	public static Boolean isMFAConfiguredForAnyModule (String loginName, String domainName) {

		Boolean isMFAConfiguredForAnyModule = Boolean.FALSE;

		try {
			// If either name is empty or the feature is off, the global check below runs instead,
			// so a blank login name never reaches the plug-in class.
			if (FeatureUtil.isFeatureEnabled("TFA_USER_SPECIFIC_APIS_SUPPORT") && !StrUtil.isEmpty(loginName) && !StrUtil.isEmpty(domainName)) {  //No I18N
				String className = CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS");  //No I18N
				// The implementation is loaded by reflection on every call. A missing parameter,
				// an unknown class or a class that is not an ADSAuthInterface throws here, is
				// logged at INFO, and leaves the result FALSE.
				Class classToInvoke = Class.forName(className);  //No I18N

				// newInstance runs the public no-argument constructor, so each call works on a
				// fresh instance and keeps no state between calls.
				ADSAuthInterface authInterface = (ADSAuthInterface) classToInvoke.newInstance();  //No I18N
				isMFAConfiguredForAnyModule = authInterface.isMFAConfiguredForAnyModule(loginName, domainName);
			} else {  //No I18N
				isMFAConfiguredForAnyModule = isMFAConfiguredForAnyModule();
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"",e);
		}

		return isMFAConfiguredForAnyModule;
	}

	/**
	 * Returns true when MFA is enabled and at least one row of the access rule table has
	 * ACCESS_TYPE_FLAG equal to ACCESS_TYPE_FLAG_ENABLED. Query failures are logged and return
	 * false, so callers cannot tell an error from an unconfigured system.
	 */
	public static Boolean isMFAConfiguredForAnyModule () {

		if (isMFAEnabled()) {
			try {
				Criteria criteria = new Criteria(Column.getColumn(ENDPOINT_ACCESS_RULE_TABLE ,ACCESS_TYPE_FLAG), ACCESS_TYPE_FLAG_ENABLED, QueryConstants.EQUAL);
				DataObject configDO = CommonUtil.getPersistence().get(ENDPOINT_ACCESS_RULE_TABLE, criteria);
				if(!configDO.isEmpty()) {
					return true;
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE,"MFAMigrationHandler.isMFAConfiguredForAnyModule:: Exception while checking that any endpoint is enabled.",ex);//No I18N
			}
		}

		return false;
	}

	/**
	 * Fills the caller's adsAuthDOs with the authenticators a user may enroll with when MFA drives
	 * second-factor login but the user has not yet enrolled in TFA. The list is changed in place
	 * and nothing is returned. Failures are logged, and the list then keeps any entries already
	 * added.
	 */
	public static void handleTFAGetNextFactorAuth(Long currentFactorId, String loginName, String domainName, List<ADSAuthDO> adsAuthDOs) {

		// When TFA is enabled for this user, the list is left untouched and only an INFO line is
		// logged.
		if(! ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName, domainName) ) {
			// All five conditions must hold. The list must be empty, so entries already supplied
			// are never duplicated. The current factor must be the second factor. MFA must be
			// configured for some module. The user must not be enrolled in TFA. The two-factor
			// mode must be enabled.
			if(adsAuthDOs.size() == 0 && ADSAuthenticatorUtil.SECOND_FACTOR_AUTH.equals(currentFactorId) && isMFAConfiguredForAnyModule(loginName, domainName) && !ADSTwoFactorHandler.isUserEnrolledInTFA(loginName, domainName) && ADSTwoFactorHandler.isTwoFactorModeEnabled()) {
				try {
					TreeMap<Long, JSONObject> multiFactorAuth = ADSAuthenticatorUtil.getMultiFactorConfig();
					// The candidates come from the AUTHDO_LIST entry stored under the current
					// factor id in the multi-factor config. If that id has no entry, the get
					// returns null, the next call throws, and the exception is logged.
					List<ADSAuthDO> authDOs = (List<ADSAuthDO>) multiFactorAuth.get(currentFactorId).get("AUTHDO_LIST");
					List<Long> tfaConfigList = ADSTwoFactorHandler.getEnabledTFAModes();
					JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
					Long selectedPAM = null;
					// A PAMMODULE_ID saved for the user is kept only while it is still one of the
					// enabled TFA modes. Otherwise it is cleared, and all enabled modes are
					// offered.
					if (tfaUserDetails.has("PAMMODULE_ID")) {
						selectedPAM = tfaUserDetails.getLong("PAMMODULE_ID");
						if(!tfaConfigList.contains(selectedPAM)){
							selectedPAM = null;
						}
					}
					// Example: enabled modes are [1, 2] and the candidates have ids 1, 2 and 3.
					// With a saved PAMMODULE_ID of 2, only the candidate with id 2 is added. With
					// a saved id of 5, which is not enabled, candidates 1 and 2 are added in
					// candidate order.
					if (selectedPAM != null) {
						for (int i = 0; i < authDOs.size(); i++) {
							ADSAuthDO auth = authDOs.get(i);
							if (auth.getId().equals(selectedPAM)) {
								adsAuthDOs.add(auth);
								break;
							}
						}
					} else {
						for (int i = 0; i < authDOs.size(); i++) {
							ADSAuthDO auth = authDOs.get(i);
							if (tfaConfigList.contains(auth.getId())) {
								adsAuthDOs.add(auth);
							}
						}
					}
					// The user id only shapes the log text. A null id falls back to logging the
					// login and domain names.
					Long userId = CommonUtil.getUserId(loginName, domainName);
					LOGGER.log(Level.INFO, "MFAMigrationHandler.handleTFAGetNextFactorAuth:: Enabled Authenticators list added for TFA enrollment for the " +
							(userId != null ? "userId:: " + userId : "userName:: " + loginName + ", domainName:: " + domainName));
				} catch(Exception e) {
					LOGGER.log(Level.SEVERE, "MFAMigrationHandler.handleTFAGetNextFactorAuth:: Exception - ",e);
				}
			}
		} else {
			LOGGER.log(Level.INFO, "MFAMigrationHandler.handleTFAGetNextFactorAuth:: Skipping the authDO construction. Because if the TFA is enabled, the authDO must not be empty.");
		}
	}

	/**
	 * Turns login MFA on or off by rewriting ACCESS_TYPE_FLAG on the Login module's access rule.
	 * If no such rule exists, nothing is updated, but success is still logged.
	 */
	public static void handleTFAEnableDisable (Boolean isEnabled) {

		if (isMFAEnabled()) {
			try {
				Long endpointAccessRuleId = getAccessRuleId(PRODUCT_LOGIN_MODULE_NAME);
				if (endpointAccessRuleId != null) {
					UpdateQuery updateQuery = new UpdateQueryImpl(ENDPOINT_ACCESS_RULE_TABLE);
					updateQuery.setCriteria(new Criteria(Column.getColumn(ENDPOINT_ACCESS_RULE_TABLE,ACCESS_RULE_ID),endpointAccessRuleId,QueryConstants.EQUAL));
					// Example: isEnabled true writes 3, and false writes 2.
					// isMFAConfiguredForAnyModule then reports this rule as active only in the
					// first case.
					updateQuery.setUpdateColumn(ACCESS_TYPE_FLAG, (isEnabled ? ACCESS_TYPE_FLAG_ENABLED : ACCESS_TYPE_FLAG_DISABLED));
					CommonUtil.getPersistence().update(updateQuery);
				}
				LOGGER.log(Level.INFO, "MFAMigrationHandler.handleTFAEnableDisable:: TFA Configuration enable/disable status:: success. TFA Enable Status:: "+isEnabled);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "MFAMigrationHandler.handleTFAEnableDisable:: Error while updating the authnClient configuration data",ex);//No I18N
			}
		}
	}

	/**
	 * Mirrors enabling or disabling one TFA mode into the MFA tables. The steps are: create the
	 * factor config if it is missing; set IS_ENABLED; add or remove the config's links to every
	 * access rule and to the enrollment settings; and, on disable, remove user enrollment data for
	 * that factor. Any failure is logged and the later steps are skipped.
	 */
	public static void handleTFAModeEnableDisable (String modeName,Boolean isEnabled) {

		if (isMFAEnabled()) {
			// Only the TOTP, mail and backup-code mode names are handled. Any other mode name
			// returns without logging.
			if(modeName.equals("TFA_MAIL_AUTHENTICATOR") || modeName.equals("TFA_GOOGLE_AUTHENTICATOR") || modeName.equals("TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR") ) {
				try {
					Long authnFactorConfigId = getAuthnFactorConfigId(modeName);
					// A missing config row is created here. If the factor type row itself is also
					// missing, no row is added and the id stays null.
					if(authnFactorConfigId == null) {
						// Example: the mail mode maps to EMAIL_AUTHN_FACTOR_NAME, and the
						// backup-code mode maps to BACKUP_AUTHN_FACTOR_NAME. The matching is
						// case-insensitive, so a differently cased mode name that passed the exact
						// check above maps the same way.
						String authnFactorName = "TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? GOOGLE_AUTHN_FACTOR_NAME : "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) ? EMAIL_AUTHN_FACTOR_NAME : "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? BACKUP_AUTHN_FACTOR_NAME : null;
						Criteria crit = new Criteria(Column.getColumn(AUTHN_FACTOR_TABLE, NAME), authnFactorName, QueryConstants.EQUAL);
						Row authnFactorRow = DBUtil.getRowFromTable(AUTHN_FACTOR_TABLE, crit);
						if(authnFactorRow != null) {
							Long authnFactorId = (Long) authnFactorRow.get(FACTOR_ID);
							DataObject authnFactorConfigDO = new WritableDataObject();
							Row authnFactorConfigRow = new Row(AUTHN_FACTOR_CONFIG_TABLE);
							// The new config starts disabled. The update below then writes the
							// requested isEnabled, so both a newly created config and an existing
							// one end in the same state.
							authnFactorConfigRow.set(IS_ENABLED, false);
							authnFactorConfigRow.set(AUTHN_FACTOR_ID, authnFactorId);
							authnFactorConfigRow.set(DISPLAY_NAME, getDefaultDisplayName(authnFactorName));
							authnFactorConfigDO.addRow(authnFactorConfigRow);

							if (GOOGLE_AUTHN_FACTOR_NAME.equalsIgnoreCase(authnFactorName)) {
								Row totpConfigRow = new Row(AUTHN_FACTOR_TOTP_CONFIG_TABLE);
								totpConfigRow.set(ISSUER_TEXT, ADSTwoFactorTOTPUtil.getTOTPIssuerName());
								// The child row takes FACTOR_CONFIG_ID from the unsaved parent
								// row. Both rows go into one DataObject, so the single add below
								// inserts parent and child together.
								totpConfigRow.set(AUTHN_FACTOR_CONFIG_ID,authnFactorConfigRow.get(FACTOR_CONFIG_ID));
								authnFactorConfigDO.addRow(totpConfigRow);
							} else if (EMAIL_AUTHN_FACTOR_NAME.equalsIgnoreCase(authnFactorName)) {
								String emailOTPLength = CommonUtil.getProductParamValue("TFA_CODE_LENGTH");
								Row emailConfigRow = new Row(AUTHN_FACTOR_EMAIL_CONFIG_TABLE);
								emailConfigRow.set(AUTHN_FACTOR_CONFIG_ID,authnFactorConfigRow.get(FACTOR_CONFIG_ID));
								// OTP length comes from the TFA_CODE_LENGTH product parameter and
								// is 6 when that parameter is unset. A non-numeric value throws
								// NumberFormatException, which the outer catch logs, and the whole
								// mode change is abandoned.
								emailConfigRow.set(OTP_LENGTH, (emailOTPLength != null) ? Integer.parseInt(emailOTPLength) : 6);
								emailConfigRow.set(IS_RESEND_ALLOWED, true);
								authnFactorConfigDO.addRow(emailConfigRow);
							}
							CommonUtil.getPersistence().add(authnFactorConfigDO);
							// After the add, the id is read back from the same row object and used
							// for the IS_ENABLED update and the link handling below.
							authnFactorConfigId = (Long) authnFactorConfigRow.get(FACTOR_CONFIG_ID);
						}
					}

					UpdateQuery authnFactorConfigQuery = new UpdateQueryImpl(AUTHN_FACTOR_CONFIG_TABLE);
					authnFactorConfigQuery.setCriteria(new Criteria(Column.getColumn(AUTHN_FACTOR_CONFIG_TABLE, FACTOR_CONFIG_ID),authnFactorConfigId, QueryConstants.EQUAL));
					authnFactorConfigQuery.setUpdateColumn(IS_ENABLED, isEnabled);
					CommonUtil.getPersistence().update(authnFactorConfigQuery);

					// Link maintenance runs only when a config id exists. The disable branch
					// deletes by config id and the enable branch adds only when no link row is
					// found, so repeated calls with the same isEnabled do not duplicate links.
					if(authnFactorConfigId != null) {
						Criteria accessRuleVsAuthnFactorConfigCrit = new Criteria(Column.getColumn(ENDPOINT_AUTHN_RULE_VS_FACTOR_CONFIG_TABLE, AUTHN_FACTOR_CONFIG_ID),authnFactorConfigId,QueryConstants.EQUAL);
						Row authnFactorRuleRow = DBUtil.getRowFromTable(ENDPOINT_AUTHN_RULE_VS_FACTOR_CONFIG_TABLE, accessRuleVsAuthnFactorConfigCrit);
						// Disabling removes this config's link from every access rule at once,
						// because the criteria match on the config id alone.
						if(authnFactorRuleRow != null && !isEnabled) {
							DeleteQuery deleteQuery = new DeleteQueryImpl(ENDPOINT_AUTHN_RULE_VS_FACTOR_CONFIG_TABLE);
							deleteQuery.setCriteria(accessRuleVsAuthnFactorConfigCrit);
							CommonUtil.getPersistence().delete(deleteQuery);
						} else if(authnFactorRuleRow == null && isEnabled) {
							Long modeId = null;
							// If the provider mode row is missing, modeId stays null and the links
							// are written with a null VERIFICATION_ORDER.
							Criteria criteria = new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), modeName, QueryConstants.EQUAL);
							DataObject modeDO = (DataObject) CommonUtil.getPersistence().get("ADSTFAProviderModes", criteria);
							if(!modeDO.isEmpty()) {
								Row providerModeRow = modeDO.getFirstRow("ADSTFAProviderModes");
								modeId = (Long) providerModeRow.get("MODE_ID");
							}
							List<Long> endpointAccessRuleIdList = new ArrayList<Long>();
							// A null criteria reads every access rule, not only the Login module's
							// rule, so the factor is linked to all endpoints and modules.
							DataObject endpointAccessRuleDO = (DataObject) CommonUtil.getPersistence().get(ENDPOINT_ACCESS_RULE_TABLE, (Criteria) null);
							if (!endpointAccessRuleDO.isEmpty()) {
								Iterator<Row> accessRuleItr = endpointAccessRuleDO.getRows(ENDPOINT_ACCESS_RULE_TABLE);
								while (accessRuleItr.hasNext()) {
									Row row = accessRuleItr.next();
									Long endpointAccessRuleId = (Long) row.get(ACCESS_RULE_ID);
									endpointAccessRuleIdList.add(endpointAccessRuleId);
								}
							}
							DataObject accessRuleVsAuthnFactorDO = new WritableDataObject();
							for (Long endpointAccessRuleId : endpointAccessRuleIdList) {
								Row accessRuleVsAuthnFactorConfigRow = new Row(ENDPOINT_AUTHN_RULE_VS_FACTOR_CONFIG_TABLE);
								accessRuleVsAuthnFactorConfigRow.set(IS_MANDATORY, false);
								accessRuleVsAuthnFactorConfigRow.set(VERIFICATION_ORDER, modeId);
								accessRuleVsAuthnFactorConfigRow.set(AUTHN_FACTOR_CONFIG_ID,authnFactorConfigId);
								accessRuleVsAuthnFactorConfigRow.set(ENDPOINT_ACCESS_RULE_ID,endpointAccessRuleId);
								accessRuleVsAuthnFactorDO.addRow(accessRuleVsAuthnFactorConfigRow);
							}
							// The enrollment settings link uses the first settings row from
							// getEnrollmentSettingsId and is non-mandatory. It is added in the
							// same DataObject as the access rule links.
							Row enrollmentSettingsVsFactorConfigRow = new Row(ENROLLMENTSETTINGS_VS_FACTORCONFIG_TABLE);
							enrollmentSettingsVsFactorConfigRow.set(ENROLLMENT_SETTINGS_ID,getEnrollmentSettingsId());
							enrollmentSettingsVsFactorConfigRow.set(AUTHN_FACTOR_CONFIG_ID,authnFactorConfigId);
							enrollmentSettingsVsFactorConfigRow.set(IS_ENROLLMENT_MANDATORY,false);
							accessRuleVsAuthnFactorDO.addRow(enrollmentSettingsVsFactorConfigRow);
							CommonUtil.getPersistence().add(accessRuleVsAuthnFactorDO);
						}
						// On disable, user data for this factor is removed for all users. Which
						// enrollment ids are collected depends on the mode.
						if(!isEnabled) {
							List<Long> userEnrollmentIdList = new ArrayList<Long>();
							// TOTP: every user enrollment that has a link to this factor config is
							// collected.
							if("TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
								Criteria crit = new Criteria(Column.getColumn(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE, AUTHN_FACTOR_CONFIG_ID),authnFactorConfigId,QueryConstants.EQUAL);
								DataObject userEnrollmentDO = CommonUtil.getPersistence().get(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE, crit);
								if(!userEnrollmentDO.isEmpty()) {
									Iterator<Row> enrollmentItr = userEnrollmentDO.getRows(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE);
									while(enrollmentItr.hasNext()) {
										Row row = enrollmentItr.next();
										userEnrollmentIdList.add((Long) row.get(USER_ENROLLMENT_ID));
									}
								}
							} else if("TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
								// Mail: a left join with a null right-hand USER_ENROLLMENT_ID
								// selects the user enrollments that have no factor link at all.
								// This matches how handleTFAUserEnroll records a mail enrollment,
								// as a bare user enrollment row.
								Criteria enrollmentCrit = new Criteria(Column.getColumn(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE, USER_ENROLLMENT_ID), null, QueryConstants.EQUAL);
								SelectQuery mailEnrollmentQuery = DBUtil.getJoinQuery(USER_ENROLLMENT_TABLE, USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE, USER_ENROLLMENT_ID, USER_ENROLLMENT_ID, Join.LEFT_JOIN, enrollmentCrit);
								mailEnrollmentQuery.addSelectColumn(Column.getColumn(null, "*"));
								DataObject enrollmentDO = CommonUtil.getPersistence().get(mailEnrollmentQuery);
								if(enrollmentDO != null && !enrollmentDO.isEmpty()) {
									Iterator<Row> userEnrollmentItr = enrollmentDO.getRows(USER_ENROLLMENT_TABLE);
									while(userEnrollmentItr.hasNext()) {
										Row row = userEnrollmentItr.next();
										userEnrollmentIdList.add((Long) row.get(USER_ENROLLMENT_ID));
									}
								}
							} else if ("TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
								// Backup codes: only this config's factor links are deleted. No
								// enrollment ids are collected, so the token, enrollment and
								// claimed OTP deletes below are skipped.
								DeleteQuery deleteQuery = new DeleteQueryImpl(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE);
								deleteQuery.setCriteria(new Criteria(Column.getColumn(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE, AUTHN_FACTOR_CONFIG_ID), authnFactorConfigId, QueryConstants.EQUAL));
								CommonUtil.getPersistence().delete(deleteQuery);
							}

							if (!userEnrollmentIdList.isEmpty()) {
								// A transaction manager is kept only when no transaction is
								// active, so that one is committed or rolled back here. Inside a
								// caller's transaction, txn is null and the caller controls the
								// outcome. When txn is kept, begin() is issued before the deletes.
								TransactionManager txn = DataAccess.getTransactionManager().getTransaction() == null ? (TransactionManager) DataAccess.getTransactionManager() : null;
								try {
									if (txn != null) {
										txn.begin();
									}
									// The collected ids are deleted from the token, user
									// enrollment and claimed OTP tables, in that order, each
									// through an IN criteria on USER_ENROLLMENT_ID.
									DeleteQuery deleteQuery = new DeleteQueryImpl(AUTHN_TOKEN_TABLE);
									deleteQuery.setCriteria(new Criteria(Column.getColumn(AUTHN_TOKEN_TABLE, USER_ENROLLMENT_ID), userEnrollmentIdList.toArray(), QueryConstants.IN));
									CommonUtil.getPersistence().delete(deleteQuery);

									deleteQuery = new DeleteQueryImpl(USER_ENROLLMENT_TABLE);
									deleteQuery.setCriteria(new Criteria(Column.getColumn(USER_ENROLLMENT_TABLE, USER_ENROLLMENT_ID), userEnrollmentIdList.toArray(), QueryConstants.IN));
									CommonUtil.getPersistence().delete(deleteQuery);

									deleteQuery = new DeleteQueryImpl(CLAIMED_OTP_BUFFER);
									deleteQuery.setCriteria(new Criteria(Column.getColumn(CLAIMED_OTP_BUFFER, USER_ENROLLMENT_ID), userEnrollmentIdList.toArray(), QueryConstants.IN));
									CommonUtil.getPersistence().delete(deleteQuery);
									if (txn != null) {
										txn.commit();
									}
								} catch (Exception e) {
									LOGGER.log(Level.SEVERE, "MFAMigrationHandler.handleTFAModeEnableDisable:: Exception - ",e);
									// The failure is logged and not rethrown, so the enrollment
									// settings link is still deleted after a rollback.
									if (txn != null) {
										txn.rollback();
									}
								}
							}
							// The enrollment settings link for this config is removed on every
							// disable, whether or not any users were purged.
							DeleteQuery deleteQuery = new DeleteQueryImpl(ENROLLMENTSETTINGS_VS_FACTORCONFIG_TABLE);
							deleteQuery.setCriteria(new Criteria(Column.getColumn(ENROLLMENTSETTINGS_VS_FACTORCONFIG_TABLE,AUTHN_FACTOR_CONFIG_ID),authnFactorConfigId,QueryConstants.EQUAL));
							CommonUtil.getPersistence().delete(deleteQuery);
							LOGGER.log(Level.INFO, "MFAMigrationHandler.handleTFAModeEnableDisable:: Dis-enroll status: success, for the authnFactor: "+modeName+", for all the users.");//No I18N
						}

					}

					LOGGER.log(Level.INFO, "MFAMigrationHandler.handleTFAModeEnableDisable:: AuthnFactor enable/disable status:: success, for the authnFactor: " +modeName+", authnFactor enable status: "+isEnabled);//No I18N
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "MFAMigrationHandler.handleTFAModeEnableDisable:: Error while updating the authnFactor status", ex);//No I18N
				}
			}
		}
	}

	/**
	 * Writes the browser trust switch and trust period onto the authentication settings of the
	 * Login module's access rule. If that rule does not exist, nothing is updated but success is
	 * still logged. MFA_TRUST_PERIOD_UNIT_TYPE is left unchanged.
	 */
	public static void handleTFABrowserTrustConfig(boolean isTrustBrowserEnabled, int validityPeriod) {

		if (isMFAEnabled()) {
			try {
				Long endpointAccessRuleId = getAccessRuleId(PRODUCT_LOGIN_MODULE_NAME);
				if (endpointAccessRuleId != null) {
					UpdateQuery updateQuery = new UpdateQueryImpl(ENDPOINT_ACCESS_RULE_AUTHN_SETTINGS_TABLE);
					updateQuery.setCriteria(new Criteria(Column.getColumn(ENDPOINT_ACCESS_RULE_AUTHN_SETTINGS_TABLE,ACCESS_RULE_ID),endpointAccessRuleId,QueryConstants.EQUAL));
					updateQuery.setUpdateColumn(IS_MFA_TRUST_ALLOWED, isTrustBrowserEnabled);
					updateQuery.setUpdateColumn(MFA_TRUST_PERIOD, validityPeriod);
					CommonUtil.getPersistence().update(updateQuery);
				}
				LOGGER.log(Level.INFO, "MFAMigrationHandler.handleTFABrowserTrustConfig:: Browser trust configuration update status:: success");
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "MFAMigrationHandler.handleTFABrowserTrustConfig:: Error while updating the authnClient configuration data",ex);//No I18N
			}
		}
	}

	/**
	 * Records a user's new TOTP or mail enrollment in the MFA tables. It first clears the user's
	 * previous TOTP link, tokens and claimed OTPs. For TOTP, enrollmentValue is stored as
	 * SECRET_KEY. Other modes, unknown users and failures write nothing; the last two are logged.
	 */
	public static void handleTFAUserEnroll(String loginName, String domainName, String modeName, String enrollmentValue) {

		if (isMFAEnabled()) {
			if("TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) || "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
				try {
					Long userId = CommonUtil.getUserId(loginName, domainName);
					if(userId != null) {
						// The clean-up runs for both modes, so switching a user to mail also
						// removes any TOTP link the user had.
						handleTFAUserEnrollModify(userId);
						Long authnFactorConfigId = getAuthnFactorConfigId(modeName);
						if(authnFactorConfigId != null) {
							if ("TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
								// getFactorConfigEnrollmentId returns the user's TOTP link,
								// creating the user enrollment and the link if needed. Its
								// UNIQUE_ID keys the new TOTP enrollment row. If that lookup
								// fails, it returns null and the row is written with a null
								// reference.
								Long factorEnrollmentId = getFactorConfigEnrollmentId(userId, authnFactorConfigId);
								DataObject totpEnrollmentDO = new WritableDataObject();
								Row totpEnrollmentRow = new Row(TOTP_ENROLLMENT_TABLE);
								totpEnrollmentRow.set(FACTOR_CONFIG_ENROLLMENT_ID, factorEnrollmentId);
								totpEnrollmentRow.set(SECRET_KEY, enrollmentValue);
								totpEnrollmentDO.addRow(totpEnrollmentRow);
								CommonUtil.getPersistence().add(totpEnrollmentDO);
							} else if("TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName)) {

								// Mail needs no factor link: a bare user enrollment row is created
								// only when the user has none. An existing enrollment is left as
								// it is.
								Long userEnrollmentId = (Long)DBUtil.getColumnValue(USER_ENROLLMENT_TABLE, USER_ENROLLMENT_ID, new Criteria(Column.getColumn(USER_ENROLLMENT_TABLE, USER_ID), userId, QueryConstants.EQUAL));
								if(userEnrollmentId == null) {
									DataObject enrollmentDO = new WritableDataObject();
									Row idmEnrollmentRow = new Row(USER_ENROLLMENT_TABLE);
									idmEnrollmentRow.set(USER_ID, userId);
									idmEnrollmentRow.set(ENROLLED_TIME, System.currentTimeMillis());
									idmEnrollmentRow.set(ENROLLMENT_STATUS, ENROLLMENT_STATUS_ENROLLED);
									enrollmentDO.addRow(idmEnrollmentRow);
									CommonUtil.getPersistence().add(enrollmentDO);
								}
							}
						}

						LOGGER.log(Level.INFO, "MFAMigrationHandler.handleTFAUserEnroll:: User Enrollment status:: success, for the userId: "+userId+", for the authnFactor: "+modeName);
					} else {
						LOGGER.log(Level.INFO, "MFAMigrationHandler.handleTFAUserEnroll:: Unable to enroll for the mode:: "+ modeName +". Because the user ID is null");
					}
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "MFAMigrationHandler.handleTFAUserEnroll:: Exception while enrolling the user data",ex);//No I18N
				}
			}
		}
	}

	/**
	 * Removes the user's authentication tokens, the TOTP factor link and claimed OTP rows before a
	 * new enrollment is written. When no transaction is active, it begins and commits its own.
	 * Errors are logged and rolled back when it owns the transaction, and they are never rethrown
	 * despite the throws clause.
	 */
	private static void handleTFAUserEnrollModify(Long userId) throws Exception {

		// A transaction manager is kept only when no transaction is active. Inside a caller's
		// transaction, txn stays null and the caller decides commit or rollback.
		TransactionManager txn = DataAccess.getTransactionManager().getTransaction() == null ? (TransactionManager) DataAccess.getTransactionManager() : null;
		try {
			if (txn != null) {
				txn.begin();
			}
			Long userEnrollmentId = getUserEnrollmentId(userId);
			DeleteQuery deleteQuery = new DeleteQueryImpl(AUTHN_TOKEN_TABLE);
			Criteria authnTokenCrit = new Criteria(Column.getColumn(AUTHN_TOKEN_TABLE, USER_ENROLLMENT_ID), userEnrollmentId, QueryConstants.EQUAL);
			deleteQuery.setCriteria(authnTokenCrit);
			CommonUtil.getPersistence().delete(deleteQuery);

			deleteQuery = new DeleteQueryImpl(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE);
			// The criteria combine the user's USER_ID on the enrollment table with the TOTP config
			// id on the link table. The join added below lets the delete filter link rows by the
			// owning user.
			Criteria googleFactorConfigCrit = new Criteria(Column.getColumn(USER_ENROLLMENT_TABLE, USER_ID), userId, QueryConstants.EQUAL);
			googleFactorConfigCrit = googleFactorConfigCrit.and(new Criteria(Column.getColumn(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE, AUTHN_FACTOR_CONFIG_ID), getAuthnFactorConfigId("TFA_GOOGLE_AUTHENTICATOR"), QueryConstants.EQUAL));

			deleteQuery.addJoin(new Join(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE, USER_ENROLLMENT_TABLE, new String[]{USER_ENROLLMENT_ID}, new String[]{USER_ENROLLMENT_ID}, Join.INNER_JOIN));
			deleteQuery.setCriteria(googleFactorConfigCrit);
			CommonUtil.getPersistence().delete(deleteQuery);

			deleteQuery = new DeleteQueryImpl(CLAIMED_OTP_BUFFER);
			Criteria clearClaimedOTPCrit = new Criteria(Column.getColumn(CLAIMED_OTP_BUFFER, USER_ENROLLMENT_ID),userEnrollmentId,QueryConstants.EQUAL);
			deleteQuery.setCriteria(clearClaimedOTPCrit);
			// This delete goes through the DBHandler lite persistence object instead of
			// CommonUtil's persistence, like the OTP delete in handleTFAUserDisenroll.
			DBHandler.getPersistenceLiteObject().delete(deleteQuery);

			LOGGER.log(Level.INFO, "MFAMigrationHandler.handleTFAUserEnrollModify:: User enrollment data removed successfully for adding new enrollment data.");
			if (txn != null) {
				txn.commit();
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"MFAMigrationHandler.handleTFAUserEnrollModify:: Exception - ",e);//No I18N
			if (txn != null) {
				txn.rollback();
			}
		}
	}

	/**
	 * Returns the UNIQUE_ID of the user's link to the given factor config, creating it when
	 * needed. It creates the user enrollment as well when the user has none. Any failure is logged
	 * and returns null, so callers may go on with a null enrollment reference.
	 */
	private static Long getFactorConfigEnrollmentId(Long userId, Long authnFactorConfigId) {

		Long factorConfigEnrollmentId = null;
		try {
			Criteria enrollmentCrit = new Criteria(Column.getColumn(USER_ENROLLMENT_TABLE, USER_ID), userId, QueryConstants.EQUAL);
			SelectQuery enrollmentQuery = DBUtil.getJoinQuery(USER_ENROLLMENT_TABLE, USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE, USER_ENROLLMENT_ID, USER_ENROLLMENT_ID, Join.LEFT_JOIN, enrollmentCrit);
			enrollmentQuery.addSelectColumn(Column.getColumn(USER_ENROLLMENT_TABLE, USER_ENROLLMENT_ID));
			enrollmentQuery.addSelectColumn(Column.getColumn(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE, UNIQUE_ID));
			enrollmentQuery.addSelectColumn(Column.getColumn(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE, AUTHN_FACTOR_CONFIG_ID));
			enrollmentQuery.addSelectColumn(Column.getColumn(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE, USER_ENROLLMENT_ID));
			DataObject enrollmentQueryDO = CommonUtil.getPersistence().get(enrollmentQuery);

			DataObject enrollmentDO = new WritableDataObject();
			Long currentTime = System.currentTimeMillis();
			Row enrollmentRow;
			// Example: the user has enrollment 10 with links to configs 4 and 7. Asking for config
			// 7 returns that link's UNIQUE_ID at once. Asking for config 9 falls through and adds
			// a new link under enrollment 10.
			if (!enrollmentQueryDO.isEmpty()) {
				enrollmentRow = enrollmentQueryDO.getFirstRow(USER_ENROLLMENT_TABLE);
				Criteria factorEnrollmentCrit = new Criteria(Column.getColumn(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE, AUTHN_FACTOR_CONFIG_ID), authnFactorConfigId, QueryConstants.EQUAL);
				Row factorEnrollmentRow = enrollmentQueryDO.getRow(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE, factorEnrollmentCrit);
				if (factorEnrollmentRow != null) {
					return (Long) factorEnrollmentRow.get(UNIQUE_ID);
				}
			} else {
				// With no enrollment, a new user enrollment row is built. It is added to the same
				// DataObject as the link, so a single add creates both.
				enrollmentRow = new Row(USER_ENROLLMENT_TABLE);
				enrollmentRow.set(USER_ID, userId);
				enrollmentRow.set(ENROLLED_TIME, currentTime);
				enrollmentRow.set(ENROLLMENT_STATUS, ENROLLMENT_STATUS_ENROLLED);
				enrollmentDO.addRow(enrollmentRow);
			}

			Row factorEnrollmentRow = new Row(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE);
			factorEnrollmentRow.set(AUTHN_FACTOR_CONFIG_ID,authnFactorConfigId);
			factorEnrollmentRow.set(ENROLLED_TIME, currentTime);
			factorEnrollmentRow.set(FACTOR_ENROLLMENT_STATUS, ENROLLMENT_STATUS_ENROLLED);
			// The link takes USER_ENROLLMENT_ID from either the existing row or the unsaved new
			// row. The UNIQUE_ID is read back from the link row after the add.
			factorEnrollmentRow.set(USER_ENROLLMENT_ID, enrollmentRow.get(USER_ENROLLMENT_ID));
			enrollmentDO.addRow(factorEnrollmentRow);
			CommonUtil.getPersistence().add(enrollmentDO);

			factorConfigEnrollmentId = (Long) factorEnrollmentRow.get(UNIQUE_ID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "MFAMigrationHandler.getFactorConfigEnrollmentId:: Exception - ",e);//No I18N
		}

		return factorConfigEnrollmentId;
	}

	/**
	 * Removes MFA enrollment data for a list of user ids: tokens, enrollment rows and claimed OTP
	 * rows. It uses its own transaction only when none is active. Errors are logged and rolled
	 * back when the transaction is its own, and they are not rethrown.
	 */
	public static void handleTFAUserDisenroll(List<Long> userIds) throws Exception {

		if (isMFAEnabled()) {
			TransactionManager txn = DataAccess.getTransactionManager().getTransaction() == null ? (TransactionManager)DataAccess.getTransactionManager() : null;
			try {
				if (txn != null) {
					txn.begin();
				}
				SelectQuery userEnrollmentIdQuery = new SelectQueryImpl(Table.getTable(USER_ENROLLMENT_TABLE) );
				userEnrollmentIdQuery.addSelectColumn( Column.getColumn( USER_ENROLLMENT_TABLE, USER_ENROLLMENT_ID) );
				userEnrollmentIdQuery.setCriteria( new Criteria( Column.getColumn(USER_ENROLLMENT_TABLE, USER_ID) ,userIds.toArray(), QueryConstants.IN ));
				// A subquery selecting the enrollment ids of all listed users. It is used as an IN
				// operand so that related rows are deleted without loading the ids first.
				DerivedColumn userEnrollmentId = new DerivedColumn(USER_ENROLLMENT_ID , userEnrollmentIdQuery);
				DeleteQuery deleteQuery = new DeleteQueryImpl(AUTHN_TOKEN_TABLE);

				// Tokens are deleted through the subquery before the enrollment rows they
				// reference are removed.
				deleteQuery.setCriteria( new Criteria(Column.getColumn(AUTHN_TOKEN_TABLE,USER_ENROLLMENT_ID) ,userEnrollmentId,QueryConstants.IN));
				DBHandler.getPersistenceLiteObject().delete(deleteQuery);

				Criteria enrollmentCrit = new Criteria(Column.getColumn(USER_ENROLLMENT_TABLE, USER_ID), userIds.toArray(), QueryConstants.IN);
				// This delete is driven by a criteria on the enrollment table alone and removes
				// every enrollment row whose USER_ID is in the list.
				CommonUtil.getPersistence().delete(enrollmentCrit);

				deleteQuery = new DeleteQueryImpl(CLAIMED_OTP_BUFFER);
				Criteria clearClaimedOTPCrit = new Criteria(Column.getColumn(CLAIMED_OTP_BUFFER, USER_ENROLLMENT_ID),userEnrollmentId,QueryConstants.IN);
				deleteQuery.setCriteria(clearClaimedOTPCrit);
				DBHandler.getPersistenceLiteObject().delete(deleteQuery);
				if (txn != null) {
					txn.commit();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "MFAMigrationHandler.handleTFAUserDisenroll:: Exception - ",e);
				if (txn != null) {
					txn.rollback();
				}
			}
		}
	}

	/**
	 * Replaces a user's MFA backup codes with the given list. All codes share codeGeneratedTime.
	 * The user's link to the backup-code factor is found or created first. Failures are logged.
	 */
	public static void handleTFABackupCodeGeneration(String loginName, String domainName, List<String> backupCodes, Long codeGeneratedTime) {

		if (isMFAEnabled()) {
			try {
				Long userId = CommonUtil.getUserId(loginName, domainName);
				Long authnFactorConfigId = getAuthnFactorConfigId("TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR");
				// getFactorConfigEnrollmentId creates the user enrollment and backup-code link if
				// they are missing, so this call can enroll a user who had none.
				Long factorConfigEnrollmentId = getFactorConfigEnrollmentId(userId, authnFactorConfigId);

				DeleteQuery backupCodeDeleteQuery = new DeleteQueryImpl(BACKUP_CODE_ENROLLMENT_TABLE);
				// All existing codes under this link are deleted before the new ones are inserted,
				// so codes from an earlier generation stop matching.
				backupCodeDeleteQuery.setCriteria(new Criteria(Column.getColumn(BACKUP_CODE_ENROLLMENT_TABLE,FACTOR_CONFIG_ENROLLMENT_ID),factorConfigEnrollmentId,QueryConstants.EQUAL));
				CommonUtil.getPersistence().delete(backupCodeDeleteQuery);

				DataObject backupDObj = new WritableDataObject();
				// One row is built per code, and all rows are added in one call. With an empty
				// list, the delete above still runs and no rows are built.
				for (int i = 0; i < backupCodes.size(); i++){
					Row backupCodeRow = new Row(BACKUP_CODE_ENROLLMENT_TABLE);
					backupCodeRow.set(CODE_TEXT, backupCodes.get(i));
					backupCodeRow.set(CREATED_TIME, codeGeneratedTime);
					backupCodeRow.set(FACTOR_CONFIG_ENROLLMENT_ID, factorConfigEnrollmentId);
					backupDObj.addRow(backupCodeRow);
				}
				CommonUtil.getPersistence().add(backupDObj);
				LOGGER.log(Level.INFO, "MFAMigrationHandler.handleTFABackupCodeGeneration:: Backup Codes Add status:: success, for the userId: "+userId);//No I18N
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "MFAMigrationHandler.handleTFABackupCodeGeneration:: Error while adding the backup code data",ex);//No I18N
			}
		}
	}

	/**
	 * Deletes one used backup code from the user's MFA backup-code set. Only a row with both this
	 * link id and this exact CODE_TEXT is removed. Failures are logged.
	 */
	public static void handleTFABackupCodeUsage(String loginName, String domainName, String backupCode) {

		if (isMFAEnabled()) {
			try {
				Long userId = CommonUtil.getUserId(loginName, domainName);
				Long authnFactorConfigId = getAuthnFactorConfigId("TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR");
				// This lookup also creates the enrollment and link when they are missing, so a
				// call for a user with no backup enrollment leaves an empty one behind.
				Long factorConfigEnrollmentId = getFactorConfigEnrollmentId(userId, authnFactorConfigId);
				Criteria backupCrit = new Criteria(Column.getColumn(BACKUP_CODE_ENROLLMENT_TABLE,FACTOR_CONFIG_ENROLLMENT_ID),factorConfigEnrollmentId,QueryConstants.EQUAL);
				backupCrit = backupCrit.and( new Criteria (Column.getColumn(BACKUP_CODE_ENROLLMENT_TABLE, CODE_TEXT), backupCode, QueryConstants.EQUAL) );
				CommonUtil.getPersistence().delete(backupCrit);

				LOGGER.log(Level.INFO, "MFAMigrationHandler.handleMFABackupCodeUsage:: Authenticated Backup code remove status:: success, for the userId: "+userId);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "MFAMigrationHandler.handleMFABackupCodeUsage:: Error while removing the authenticated backup code data",ex);
			}
		}
	}

	/**
	 * Deletes a used backup code from the TFA backup code table for the user behind userId. The
	 * code is matched by VERIFICATION_CODE and the user's TFA backup enrollment id. Failures are
	 * logged and not rethrown.
	 */
	public static void handleMFABackupCodeUsage(Long userId, String backupCode) throws Exception {

		if (isMFAEnabled()) {
			try {
				Criteria userCrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
				DataObject userDO = CommonUtil.getPersistence().get("AaaLogin", userCrit);
				if(!userDO.isEmpty()) {
					Row userRow = userDO.getFirstRow("AaaLogin");
					String userName = (String)userRow.get(NAME);
					String domainName = (String)userRow.get("DOMAINNAME");
					// The TFA backup enrollment id is looked up by the login and domain names read
					// from AaaLogin for this user id.
					Long meOneEnrollmentId = ADSTwoFactorHandler.getBackupVerificationCodeEnrollmentID(userName, domainName);

					Criteria meoneBackupCrit = new Criteria (Column.getColumn("ADSTFABackupVerificationCode", "VERIFICATION_CODE"), backupCode, QueryConstants.EQUAL);
					meoneBackupCrit = meoneBackupCrit.and( new Criteria (Column.getColumn("ADSTFABackupVerificationCode", "ENROLLMENT_ID"), meOneEnrollmentId, QueryConstants.EQUAL) );
					DBUtil.deleteRow("ADSTFABackupVerificationCode", meoneBackupCrit);
				}
				// Success is logged even when no AaaLogin row matched and nothing was deleted.
				LOGGER.log(Level.INFO, "MFAMigrationHandler.syncMeOneBackupRecoveryCode:: MeOne Backup Code Sync Status:: success, for the userId: "+userId);//No I18N
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "MFAMigrationHandler.syncMeOneBackupRecoveryCode:: Exception while syncing the backup code data from IDMAuthn to MeOne",ex);
			}
		}
	}

	/**
	 * One-time copy of TFA mode configuration into the MFA factor tables, followed by setting the
	 * Login rule's flag and trust settings. It returns true only after a commit. It returns false
	 * when MFA is off, when the MFA tables are absent, when any factor config already exists, or
	 * on failure.
	 */
	public static boolean migrateTFAtoMFAConfiguration() throws Exception{

		try {
			if(!isMFAEnabled()) {
				LOGGER.log(Level.INFO, "MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Migration failed as the MFA is not enabled in ids-authn.properties."); //NO I18N
				return false;
			}
			TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(AUTHN_FACTOR_TABLE);
			// A missing table definition means the MFA schema is not installed, so the method
			// stops before querying those tables.
			if (tableDefinition == null) {
				LOGGER.log(Level.INFO, "MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Migration failed as new MFA tables are not present."); //NO I18N
				return false;
			}

			// Any existing config row counts as already migrated. This guard keeps repeated calls
			// from inserting a second set of configs.
			Row authnFactorRow = DBUtil.getRowFromTable(AUTHN_FACTOR_CONFIG_TABLE, (Criteria)null);
			if(authnFactorRow != null) {
				LOGGER.log(Level.INFO, "MFAMigrationHandler.migrateTFAtoMFAConfiguration:: TFA configuration already migrated to MFA tables");//No I18N
				return false;
			}

			DataObject idsConfigurationDO = new WritableDataObject();
			HashMap<Long,HashMap<String,Object>> tfaProviderModeByID = new HashMap<Long,HashMap<String,Object>>();
			HashMap<String,Long> authnFactorVsID = new HashMap<>();

			// Factor NAME to FACTOR_ID map, used to resolve each mode's AUTHN_FACTOR_ID. If a
			// factor type is missing, the map returns null and the config row gets a null
			// AUTHN_FACTOR_ID.
			DataObject authnFactorDO = (DataObject) CommonUtil.getPersistence().get(AUTHN_FACTOR_TABLE, (Criteria)null);
			if (!authnFactorDO.isEmpty()) {
				Iterator<?> authnFactorItr = authnFactorDO.getRows(AUTHN_FACTOR_TABLE);
				while (authnFactorItr.hasNext()) {
					Row row = (Row) authnFactorItr.next();
					authnFactorVsID.put((String) row.get(NAME), (Long) row.get(FACTOR_ID));
				}
			}

			List<Long> endpointAccessRuleIdList = new ArrayList<Long>();
			// All access rule ids, so each enabled mode is linked to every rule, in the same way
			// as handleTFAModeEnableDisable does.
			DataObject endpointAccessRuleDO = (DataObject) CommonUtil.getPersistence().get(ENDPOINT_ACCESS_RULE_TABLE, (Criteria) null);
			if (!endpointAccessRuleDO.isEmpty()) {
				Iterator<Row> accessRuleItr = endpointAccessRuleDO.getRows(ENDPOINT_ACCESS_RULE_TABLE);
				while (accessRuleItr.hasNext()) {
					Row row = accessRuleItr.next();
					Long endpointAccessRuleId = (Long) row.get(ACCESS_RULE_ID);
					endpointAccessRuleIdList.add(endpointAccessRuleId);
				}
			}

			LOGGER.log(Level.INFO, "MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Authn Configuration Migration initiated...");//No I18N
			DataObject providerModesDO = (DataObject) CommonUtil.getPersistence().get("ADSTFAProviderModes", (Criteria) null);
			if (!providerModesDO.isEmpty()){
				Iterator<?> providerModesDORows = providerModesDO.getRows("ADSTFAProviderModes");
				while(providerModesDORows.hasNext()) {
					HashMap<String,Object> providerModeMap = new HashMap<String,Object>();
					Row row = (Row) providerModesDORows.next();
					String modeName = (String) row.get("MODE_NAME");
					// Only the TOTP, mail and backup-code modes are copied. Other provider modes
					// are skipped.
					if ("TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) || "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) || "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName)){
						providerModeMap.put("MODE_NAME", modeName);
						providerModeMap.put("IS_ENABLED",row.get("ENABLED"));
						tfaProviderModeByID.put((Long) row.get("MODE_ID"), providerModeMap);

						Long modeId = (Long) row.get("MODE_ID");
						Boolean isEnabled = (Boolean) row.get("ENABLED");
						String authnFactorName = "TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? GOOGLE_AUTHN_FACTOR_NAME : "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) ? EMAIL_AUTHN_FACTOR_NAME : "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? BACKUP_AUTHN_FACTOR_NAME : null;

						Row authnFactorConfigRow = new Row(AUTHN_FACTOR_CONFIG_TABLE);
						// IS_ENABLED is copied from the mode's ENABLED column, so a mode that was
						// disabled migrates as a disabled config with no access rule links.
						authnFactorConfigRow.set(IS_ENABLED, isEnabled);
						authnFactorConfigRow.set(AUTHN_FACTOR_ID, authnFactorVsID.get(authnFactorName));
						idsConfigurationDO.addRow(authnFactorConfigRow);

						if (GOOGLE_AUTHN_FACTOR_NAME.equalsIgnoreCase(authnFactorName)) {
							Row totpConfigRow = new Row(AUTHN_FACTOR_TOTP_CONFIG_TABLE);
							totpConfigRow.set(ISSUER_TEXT, ADSTwoFactorTOTPUtil.getTOTPIssuerName());
							totpConfigRow.set(AUTHN_FACTOR_CONFIG_ID,authnFactorConfigRow.get(FACTOR_CONFIG_ID));
							idsConfigurationDO.addRow(totpConfigRow);
						} else if (EMAIL_AUTHN_FACTOR_NAME.equalsIgnoreCase(authnFactorName)) {
							String emailOTPLength = CommonUtil.getProductParamValue("TFA_CODE_LENGTH");
							Row emailConfigRow = new Row(AUTHN_FACTOR_EMAIL_CONFIG_TABLE);
							emailConfigRow.set(AUTHN_FACTOR_CONFIG_ID, authnFactorConfigRow.get(FACTOR_CONFIG_ID));
							emailConfigRow.set(OTP_LENGTH, (emailOTPLength != null)? Integer.parseInt(emailOTPLength):6);
							emailConfigRow.set(IS_RESEND_ALLOWED, true);
							idsConfigurationDO.addRow(emailConfigRow);
						}

						// Enabled modes get one non-mandatory link per access rule, with the mode
						// id as VERIFICATION_ORDER. Example: modes 1 and 3 enabled with two rules
						// gives four link rows.
						if (isEnabled) {
							for (Long endpointAccessRuleId : endpointAccessRuleIdList) {
								Row accessRuleVsAuthnFactorConfigRow = new Row(ENDPOINT_AUTHN_RULE_VS_FACTOR_CONFIG_TABLE);
								accessRuleVsAuthnFactorConfigRow.set(IS_MANDATORY, false);
								accessRuleVsAuthnFactorConfigRow.set(VERIFICATION_ORDER, modeId);
								accessRuleVsAuthnFactorConfigRow.set(AUTHN_FACTOR_CONFIG_ID, authnFactorConfigRow.get(FACTOR_CONFIG_ID));
								accessRuleVsAuthnFactorConfigRow.set(ENDPOINT_ACCESS_RULE_ID,endpointAccessRuleId);
								idsConfigurationDO.addRow(accessRuleVsAuthnFactorConfigRow);
							}
						}
					}
				}
			}

			// This method always begins a new transaction, unlike the handlers that reuse an
			// active one.
			TransactionManager txnManager = DataAccess.getTransactionManager();
			try {
				txnManager.begin();
				// Configs, type rows and links are inserted in one add. They reference each other
				// through values held in the unsaved rows.
				CommonUtil.getPersistence().add(idsConfigurationDO);

				Long endpointAccessRuleId = getAccessRuleId(PRODUCT_LOGIN_MODULE_NAME);
				Criteria accessRuleCrit = new Criteria(Column.getColumn(ENDPOINT_ACCESS_RULE_TABLE, ACCESS_RULE_ID), endpointAccessRuleId, QueryConstants.EQUAL);
				// The Login rule is inner-joined to its authentication settings. If it has no
				// settings row, the DataObject is empty and the flag and trust updates are
				// skipped.
				SelectQuery accessRuleQuery = DBUtil.getJoinQuery(ENDPOINT_ACCESS_RULE_TABLE, ENDPOINT_ACCESS_RULE_AUTHN_SETTINGS_TABLE, ACCESS_RULE_ID, ENDPOINT_ACCESS_RULE_ID, Join.INNER_JOIN, accessRuleCrit);

				accessRuleQuery.addSelectColumn(Column.getColumn(null, "*"));
				DataObject accessRuleDO = CommonUtil.getPersistence().get(accessRuleQuery);
				if (!accessRuleDO.isEmpty()) {
					Row accessRuleRow = accessRuleDO.getFirstRow(ENDPOINT_ACCESS_RULE_TABLE);
					// The rule's flag mirrors the global TFA switch: 3 when TFA is enabled, 2
					// otherwise.
					accessRuleRow.set(ACCESS_TYPE_FLAG, (ADSTwoFactorHandler.isTwoFactorAuthEnabled() ? ACCESS_TYPE_FLAG_ENABLED : ACCESS_TYPE_FLAG_DISABLED));
					accessRuleDO.updateRow(accessRuleRow);

					// Cookie validity becomes the trust period, and trust is allowed only when
					// that period is non-zero. Example: 0 gives IS_MFA_TRUST_ALLOWED false and a
					// period of 0.
					int loginMFATrustValidity = ADSTwoFactorAuthenticatorUtil.getCookieValidity();
					Row authnSettingsRow = accessRuleDO.getFirstRow(ENDPOINT_ACCESS_RULE_AUTHN_SETTINGS_TABLE);
					authnSettingsRow.set(IS_MFA_TRUST_ALLOWED, (loginMFATrustValidity != 0));
					authnSettingsRow.set(MFA_TRUST_PERIOD, loginMFATrustValidity);
					authnSettingsRow.set(MFA_TRUST_PERIOD_UNIT_TYPE, 4);
					accessRuleDO.updateRow(authnSettingsRow);
					CommonUtil.getPersistence().update(accessRuleDO);
				}
				txnManager.commit();
				LOGGER.log(Level.INFO, "MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Authn Configuration Migration completed...");//No I18N
				return true;
			} catch(DataAccessException e) {
				// A DataAccessException rolls back every insert and update made in this
				// transaction and returns false.
				txnManager.rollback();
				LOGGER.log(Level.SEVERE,"MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Exception while performing the DB transaction.");//No I18N
				return false;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Exception while migrating TFA configuration data to MFA tables", ex);//No I18N
			return false;
		}
	}

	/**
	 * Copies one user's TFA enrollment into the MFA tables unless the user already has an MFA
	 * enrollment. It copies a TOTP enrollment with its secret and backup codes with their
	 * generation time. Rows are written only when some TFA data was found, and in a single add.
	 */
	public static void migrateTFAtoMFAEnrollment(String loginName, String domainName) throws Exception {

		if (isMFAEnabled()) {
			boolean isTFAEnrollmentExists = false;
			Long userId = CommonUtil.getUserId(loginName, domainName);
			if(userId != null) {
				// An existing user enrollment row is taken as proof of an earlier migration, and
				// the user is skipped.
				Long userEnrollmentId =(Long)DBUtil.getColumnValue(USER_ENROLLMENT_TABLE, USER_ENROLLMENT_ID, new Criteria(Column.getColumn(USER_ENROLLMENT_TABLE,USER_ID),userId,QueryConstants.EQUAL));
				if(userEnrollmentId == null) {
					Criteria tfaEnrollmentCrit = new Criteria(Column.getColumn("ADSTFAUserEnrollment", "LOGIN_NAME"), loginName, QueryConstants.EQUAL);
					tfaEnrollmentCrit = tfaEnrollmentCrit.and( new Criteria (Column.getColumn("ADSTFAUserEnrollment", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL) );
					Row tfaEnrollmentRow = DBUtil.getRowFromTable("ADSTFAUserEnrollment", tfaEnrollmentCrit);

					DataObject enrollmentDO = new WritableDataObject();
					Row idmEnrollmentRow = new Row(USER_ENROLLMENT_TABLE);
					idmEnrollmentRow.set(USER_ID, userId);
					idmEnrollmentRow.set(ENROLLMENT_STATUS, ENROLLMENT_STATUS_ENROLLED);
					enrollmentDO.addRow(idmEnrollmentRow);

					// Any TFA enrollment row marks the user for writing. A mail-mode user
					// therefore ends with only the bare user enrollment, which is how mail
					// enrollment is stored elsewhere in this class.
					if (tfaEnrollmentRow != null) {
						isTFAEnrollmentExists = true;
						Long modeId = (Long)tfaEnrollmentRow.get("MODE_ID");
						Criteria providerModeCrit = new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_ID"), modeId, QueryConstants.EQUAL);
						String modeName = (String) DBUtil.getColumnValue("ADSTFAProviderModes", "MODE_NAME", providerModeCrit);

						if ("TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
							Row idmFactorEnrollmentRow = new Row(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE);
							// The link points at the TOTP factor config. If that config does not
							// exist, getAuthnFactorConfigId returns null and the link is written
							// with a null config id.
							idmFactorEnrollmentRow.set(AUTHN_FACTOR_CONFIG_ID, getAuthnFactorConfigId(modeName));
							idmFactorEnrollmentRow.set(FACTOR_ENROLLMENT_STATUS, ENROLLMENT_STATUS_ENROLLED);
							idmFactorEnrollmentRow.set(USER_ENROLLMENT_ID, idmEnrollmentRow.get(USER_ENROLLMENT_ID));
							enrollmentDO.addRow(idmFactorEnrollmentRow);

							Row totpEnrollmentRow = new Row(TOTP_ENROLLMENT_TABLE);
							// ATTRIBUTE_VALUE from the TFA enrollment becomes the TOTP SECRET_KEY.
							// The TOTP row references the link through the link row's unsaved
							// UNIQUE_ID.
							totpEnrollmentRow.set(SECRET_KEY, tfaEnrollmentRow.get("ATTRIBUTE_VALUE"));
							totpEnrollmentRow.set(FACTOR_CONFIG_ENROLLMENT_ID, idmFactorEnrollmentRow.get(UNIQUE_ID));
							enrollmentDO.addRow(totpEnrollmentRow);
						}
					} else {
						LOGGER.log(Level.INFO, "MFAMigrationHandler.migrateTFAtoMFAEnrollment:: TFA not enrolled by the userId:: "+userId);
					}

					Criteria tfaBackupEnrollmentCrit = new Criteria(Column.getColumn("ADSTFABVCUserEnrollement", "LOGIN_NAME"), loginName, QueryConstants.EQUAL);
					tfaBackupEnrollmentCrit = tfaBackupEnrollmentCrit.and( new Criteria (Column.getColumn("ADSTFABVCUserEnrollement", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL) );
					// Backup codes are found by joining the TFA code table to the user's backup
					// enrollment by login and domain name.
					SelectQuery meOneBackupCodeQuery = DBUtil.getJoinQuery("ADSTFABackupVerificationCode", "ADSTFABVCUserEnrollement", "ENROLLMENT_ID", "ENROLLMENT_ID", Join.INNER_JOIN, tfaBackupEnrollmentCrit);
					meOneBackupCodeQuery.setCriteria(tfaBackupEnrollmentCrit);
					meOneBackupCodeQuery.addSelectColumn( Column.getColumn(null, "*"));
					DataObject tfaBackupDO = CommonUtil.getPersistence().get(meOneBackupCodeQuery);
					if(!tfaBackupDO.isEmpty()) {
						isTFAEnrollmentExists = true;
						Row idmFactorEnrollmentRow = new Row(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE);
						idmFactorEnrollmentRow.set(AUTHN_FACTOR_CONFIG_ID, getAuthnFactorConfigId("TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR"));
						idmFactorEnrollmentRow.set(FACTOR_ENROLLMENT_STATUS, ENROLLMENT_STATUS_ENROLLED);
						idmFactorEnrollmentRow.set(USER_ENROLLMENT_ID, idmEnrollmentRow.get(USER_ENROLLMENT_ID));
						enrollmentDO.addRow(idmFactorEnrollmentRow);

						Row backupEnrollmentRow = tfaBackupDO.getFirstRow("ADSTFABVCUserEnrollement");
						// GENERATED_TIME from the first backup enrollment row becomes CREATED_TIME
						// for every copied code.
						Long backupCodeGeneratedTime = (Long) backupEnrollmentRow.get("GENERATED_TIME");
						Iterator<?> backupVCItr = tfaBackupDO.getRows("ADSTFABackupVerificationCode");
						while (backupVCItr.hasNext()){
							Row backupVCRow = (Row) backupVCItr.next();
							String backupCode = (String) backupVCRow.get("VERIFICATION_CODE");
							Row idmBackupCodeRow = new Row(BACKUP_CODE_ENROLLMENT_TABLE);
							idmBackupCodeRow.set(CODE_TEXT, backupCode);
							idmBackupCodeRow.set(CREATED_TIME, backupCodeGeneratedTime);
							idmBackupCodeRow.set(FACTOR_CONFIG_ENROLLMENT_ID, idmFactorEnrollmentRow.get(UNIQUE_ID));
							enrollmentDO.addRow(idmBackupCodeRow);
						}
					} else {
						LOGGER.log(Level.INFO, "MFAMigrationHandler.migrateTFAtoMFAEnrollment:: BackupCode authenticator is not enrolled by the userId:: "+userId);
					}
					// Nothing is written when neither a TFA enrollment nor backup codes were
					// found, so the user stays unmigrated and can be picked up by a later call.
					if (isTFAEnrollmentExists) {
						CommonUtil.getPersistence().add(enrollmentDO);
						LOGGER.log(Level.INFO, "MFAMigrationHandler.migrateTFAtoMFAEnrollment:: Successfully migrated to MFA tables by the userId:: "+userId);//No I18N
					}
				} else {
					LOGGER.log(Level.INFO, "MFAMigrationHandler.migrateTFAtoMFAEnrollment:: Already migrated to MFA tables by the userId:: "+userId);//No I18N
				}
			} else {
				LOGGER.log(Level.INFO, "MFAMigrationHandler.migrateTFAtoMFAEnrollment:: Invalid user data. UserName:: "+loginName+", DomainName:: "+domainName);
			}
		}
	}

	// Copies the user's current TFA enrollment into the MFA enrollment tables.
	public static void handleTFAUserEnroll( String loginName, String domainName) {

		try {
			if (isMFAEnabled()) {
				// The trailing false argument builds the criteria without case sensitivity, so
				// login and domain names match regardless of letter case.
				Criteria crit = new Criteria(Column.getColumn("ADSTFAUserEnrollment", "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false);
				crit = crit.and( new Criteria (Column.getColumn("ADSTFAUserEnrollment", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false) );
				Row tfaEnrollmentRow = DBUtil.getRowFromTable("ADSTFAUserEnrollment", crit);
				if (tfaEnrollmentRow != null) {
					// If the user id cannot be found, the enrollment row is written with a null
					// USER_ID.
					Long userId = CommonUtil.getUserId(loginName, domainName);

					Long modeId = (Long) tfaEnrollmentRow.get("MODE_ID");
					Criteria modeCrit = new Criteria (Column.getColumn("ADSTFAProviderModes", "MODE_ID"), modeId, QueryConstants.EQUAL);
					Row providerRow = DBUtil.getRowFromTable("ADSTFAProviderModes", modeCrit);
					String modeName = (String)providerRow.get("MODE_NAME");

					Long currentTime = System.currentTimeMillis();
					DataObject enrollmentDO = new WritableDataObject();
					Row idmEnrollmentRow = new Row(USER_ENROLLMENT_TABLE);
					idmEnrollmentRow.set(USER_ID, userId);
					idmEnrollmentRow.set(ENROLLED_TIME, currentTime);
					idmEnrollmentRow.set(ENROLLMENT_STATUS, ENROLLMENT_STATUS_ENROLLED);
					enrollmentDO.addRow(idmEnrollmentRow);
					// The user enrollment is added on its own first, so its USER_ENROLLMENT_ID can
					// be read back before the link row is built.
					CommonUtil.getPersistence().add(enrollmentDO);
					Long idmEnrollmentId =(Long)idmEnrollmentRow.get(USER_ENROLLMENT_ID);

					if ("TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName)) {

						enrollmentDO = new WritableDataObject();
						Row idmFactorEnrollmentRow = new Row(USER_ENROLLMENT_VS_FACTOR_CONFIG_TABLE);
						// For the TOTP mode, the link and then the TOTP row are added in separate
						// calls. Each needs the id generated by the previous add. Other modes end
						// with only the user enrollment row.
						idmFactorEnrollmentRow.set(AUTHN_FACTOR_CONFIG_ID,getAuthnFactorConfigId(modeName));
						idmFactorEnrollmentRow.set(FACTOR_ENROLLMENT_STATUS,ENROLLMENT_STATUS_ENROLLED);
						idmFactorEnrollmentRow.set(USER_ENROLLMENT_ID, idmEnrollmentId);
						idmFactorEnrollmentRow.set(ENROLLED_TIME,currentTime);
						enrollmentDO.addRow(idmFactorEnrollmentRow);
						CommonUtil.getPersistence().add(enrollmentDO);
						Long factorEnrollmentId = (Long)idmFactorEnrollmentRow.get(UNIQUE_ID);

						enrollmentDO = new WritableDataObject();
						Row totpEnrollmentRow = new Row(TOTP_ENROLLMENT_TABLE);
						totpEnrollmentRow.set(SECRET_KEY, tfaEnrollmentRow.get("ATTRIBUTE_VALUE"));
						totpEnrollmentRow.set(FACTOR_CONFIG_ENROLLMENT_ID, factorEnrollmentId);
						enrollmentDO.addRow(totpEnrollmentRow);
						CommonUtil.getPersistence().add(enrollmentDO);
					}
					LOGGER.log(Level.SEVERE,"MFAMigrationHandler.migrateTFANewUserEnrollment(): New user enrollment data migration status:: success, for the userId: "+userId );//No I18N
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while handling new user enrollment - ", e);
		}
	}

	/**
	 * Maps a TFA mode name, ignoring case, to its factor name and returns the FACTOR_CONFIG_ID of
	 * that factor's first config row. It returns null for an unknown mode, or when the factor type
	 * or its config is missing. Query errors are thrown to the caller.
	 */
	public static Long getAuthnFactorConfigId (String tfaModeName) throws Exception {

		String authnFactorName = "TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(tfaModeName) ? GOOGLE_AUTHN_FACTOR_NAME : "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(tfaModeName) ? EMAIL_AUTHN_FACTOR_NAME : "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(tfaModeName) ? BACKUP_AUTHN_FACTOR_NAME : null;
		if( authnFactorName != null) {
			Criteria crit = new Criteria(Column.getColumn(AUTHN_FACTOR_TABLE, NAME), authnFactorName, QueryConstants.EQUAL);
			SelectQuery authnFactorQuery = DBUtil.getJoinQuery(AUTHN_FACTOR_TABLE, AUTHN_FACTOR_CONFIG_TABLE, FACTOR_ID, AUTHN_FACTOR_ID, Join.LEFT_JOIN, crit);
			authnFactorQuery.addSelectColumn(Column.getColumn(AUTHN_FACTOR_TABLE, FACTOR_ID));
			authnFactorQuery.addSelectColumn(Column.getColumn(AUTHN_FACTOR_CONFIG_TABLE, "*"));
			DataObject authnFactorDO = CommonUtil.getPersistence().get(authnFactorQuery);
			// The left join returns the factor row even when it has no config. The size check on
			// the config table separates that case and returns null.
			if (!authnFactorDO.isEmpty() && authnFactorDO.size(AUTHN_FACTOR_CONFIG_TABLE) > 0) {
				Row authnFactorConfigRow = authnFactorDO.getFirstRow(AUTHN_FACTOR_CONFIG_TABLE);
				return (Long) authnFactorConfigRow.get(FACTOR_CONFIG_ID);
			}
		}
		return null;
	}

	/**
	 * Returns the ACCESS_RULE_ID of the first access rule under the named module of the
	 * PRODUCT_ENDPOINT endpoint, or null when no endpoint, module or rule matches.
	 */
	private static Long getAccessRuleId(String endpointModuleName) throws DataAccessException {

		Criteria crit = new Criteria(Column.getColumn(ENDPOINT_TABLE, NAME), PRODUCT_ENDPOINT, QueryConstants.EQUAL);
		crit = crit.and( new Criteria (Column.getColumn(ENDPOINT_MODULE_TABLE, NAME), endpointModuleName, QueryConstants.EQUAL) );
		SelectQuery accessRuleQuery = new SelectQueryImpl (Table.getTable(ENDPOINT_MODULE_TABLE));
		// Both joins are inner joins, so a module without an access rule produces no rows and the
		// method returns null.
		accessRuleQuery.addJoin( new Join (ENDPOINT_MODULE_TABLE, ENDPOINT_TABLE, new String[] { ENDPOINT_ID	 }, new String[] {ENDPOINT_ID}, Join.INNER_JOIN));
		accessRuleQuery.addJoin( new Join (ENDPOINT_MODULE_TABLE, ENDPOINT_ACCESS_RULE_TABLE, new String[] { ENDPOINT_MODULE_ID	 }, new String[] {ENDPOINT_MODULE_ID}, Join.INNER_JOIN));
		accessRuleQuery.setCriteria(crit);
		accessRuleQuery.addSelectColumn( Column.getColumn(ENDPOINT_TABLE, ENDPOINT_ID) );
		accessRuleQuery.addSelectColumn( Column.getColumn(ENDPOINT_MODULE_TABLE, ENDPOINT_MODULE_ID) );
		accessRuleQuery.addSelectColumn( Column.getColumn(ENDPOINT_ACCESS_RULE_TABLE, ENDPOINT_MODULE_ID) );
		accessRuleQuery.addSelectColumn( Column.getColumn(ENDPOINT_ACCESS_RULE_TABLE, ACCESS_RULE_ID));
		DataObject endpointProtectionDO = CommonUtil.getPersistence().get(accessRuleQuery);
		if (!endpointProtectionDO.isEmpty() && endpointProtectionDO.size(ENDPOINT_ACCESS_RULE_TABLE) > 0) {
			Row row = endpointProtectionDO.getFirstRow(ENDPOINT_ACCESS_RULE_TABLE);
			return (Long) row.get(ACCESS_RULE_ID);
		}
		return null;
	}

	/**
	 * Returns the user's USER_ENROLLMENT_ID, or null when the user has no enrollment row or the
	 * lookup throws. The lookup uses the DBUtil class in the db.util package, which takes a table,
	 * a column and a value instead of a Criteria.
	 */
	public static Long getUserEnrollmentId(Long userId) {

		try {
			final String USER_ID = "USER_ID";
			Row enrollmentRow = (Row) com.calvodex.ads.fw.db.util.DBUtil.getRowFromTable(USER_ENROLLMENT_TABLE, USER_ID, userId);
			if(enrollmentRow == null) {
				return null;
			}
			return (Long) enrollmentRow.get(USER_ENROLLMENT_ID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"EnrollmentHandler.getUserEnrollmentId(): Exception occurred during the user enrollment ID - ",e);//No I18N
		}
		return null;
	}

	/**
	 * Reports whether inputTotp was already claimed by this user for this factor config within the
	 * current window. A claim counts when a buffer row matches user, config and code and its
	 * TIME_STAMP is later than now minus the window. It returns false when MFA is off.
	 */
	public static boolean isTOTPUsed(String inputTotp,Long userId , String tfaModeName) throws Exception {

		if (isMFAEnabled()) {
			Long userEnrollmentId = getUserEnrollmentId(userId);
			Long totpConfigId = getAuthnFactorConfigId(tfaModeName);
			Long currentTime = System.currentTimeMillis();

			Criteria  criteria = new Criteria(Column.getColumn(CLAIMED_OTP_BUFFER, AUTHN_FACTOR_CONFIG_ID), totpConfigId,QueryConstants.EQUAL);
			Integer variance = (Integer) DBUtil.getColumnValue(AUTHN_FACTOR_TOTP_CONFIG_TABLE, CLOCK_DRIFT_FACTOR, criteria);
			Integer totpTimeStep = (Integer)DBUtil.getColumnValue(AUTHN_FACTOR_TOTP_CONFIG_TABLE, TOTP_TIME_STEP, criteria);

			// When the TOTP config gives no drift factor or step, the defaults 2 and 30 are used.
			variance = (variance != null) ? variance : DEFAULT_CLOCK_DRIFT_FACTOR;
			totpTimeStep = (totpTimeStep != null) ? totpTimeStep : DEFAULT_TIME_STEP;

			// Times are in seconds. Example: currentTime 1,000,000,000 ms gives 1,000,000 s; with
			// variance 2 and step 30, the window is 30 × 3 = 90, so rows later than 999,910 count
			// as used. A variance of 0 or less gives a single step of 30.
			Long currentTotpValidityTime = (long)(Math.floor(((currentTime / 1000)))) - ((variance > 0) ? (totpTimeStep * (variance + 1)) : totpTimeStep);

			Criteria usedotpCheckcriteria = new Criteria(Column.getColumn(CLAIMED_OTP_BUFFER, USER_ENROLLMENT_ID), userEnrollmentId, QueryConstants.EQUAL);
			usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn(CLAIMED_OTP_BUFFER, FACTOR_CONFIG_ID), totpConfigId, QueryConstants.EQUAL));
			usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn(CLAIMED_OTP_BUFFER, OTP), inputTotp, QueryConstants.EQUAL));
			usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn(CLAIMED_OTP_BUFFER, TIME_STAMP), currentTotpValidityTime, QueryConstants.GREATER_THAN) );

			DataObject dobj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().get(CLAIMED_OTP_BUFFER, usedotpCheckcriteria);
			if (!dobj.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records a used code in the MFA claimed OTP buffer for the user's enrollment and the mode's
	 * factor config, so that isTOTPUsed rejects it within its window. It does nothing when MFA is
	 * off.
	 */
	public static void addUsedTOTPToBuffer(Long userId, String tfaModeName, Long timeStamp, String code) throws Exception {

		if (isMFAEnabled()) {
			Long userEnrollmentId = getUserEnrollmentId(userId);
			Long totpConfigId = getAuthnFactorConfigId(tfaModeName);
			org.json.JSONObject otpBufferDetails = new org.json.JSONObject();

			otpBufferDetails.put(USER_ENROLLMENT_ID, userEnrollmentId);
			otpBufferDetails.put(FACTOR_CONFIG_ID, totpConfigId);
			// timeStamp is in milliseconds and stored in seconds, the unit isTOTPUsed compares
			// against. Example: 1,234,567 ms is stored as 1,234.
			otpBufferDetails.put(TIME_STAMP, (long)(Math.floor(timeStamp / 1000)));
			otpBufferDetails.put(OTP, code);
			DBUtil.addRow(CLAIMED_OTP_BUFFER, otpBufferDetails);
		}
	}

	/**
	 * Same replay check against the TFA claimed OTP buffer, keyed by login name, domain name and
	 * the TOTP mode id. The names are read from AaaLogin for this user id and matched without case
	 * sensitivity. This method does not check isMFAEnabled.
	 */
	public static Boolean isTOTPUsedFwTFA(Long userId,Long currentTime,String inputTotp) throws Exception {

		String loginName = (String)DBUtil.getColumnValue("AaaLogin", "NAME", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		String domainName = (String)DBUtil.getColumnValue("AaaLogin", "DOMAINNAME", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		Long modeId = ADSTwoFactorHandler.getTwoFactorAuthModeID("TFA_GOOGLE_AUTHENTICATOR");
		JSONObject modeParams = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_GOOGLE_AUTHENTICATOR");
		int variance = modeParams.optInt("TOTP_TIME_VARIANCE",DEFAULT_VARIANCE);
		int totpTimeStep = DEFAULT_TIME_STEP;
		// Example: with the default variance of 5 and a fixed step of 30, the window is 30 × 6 =
		// 180 seconds. A currentTime of 2,000,000 ms gives 2,000, so rows later than 1,820 count
		// as used.
		long currentTotpValidityTime =  ((long)(Math.floor(((currentTime / 1000)))) -  ((variance > 0) ? (totpTimeStep * (variance + 1)) : totpTimeStep));

		Criteria usedotpCheckcriteria = new Criteria(Column.getColumn("ADSTFAClaimedOTPBuffer", "LOGIN_NAME"), loginName, QueryConstants.EQUAL,false);
		usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn("ADSTFAClaimedOTPBuffer", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL,false));
		usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn("ADSTFAClaimedOTPBuffer", "MODE_ID"), modeId, QueryConstants.EQUAL));
		usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn("ADSTFAClaimedOTPBuffer", "OTP"), inputTotp, QueryConstants.EQUAL));
		usedotpCheckcriteria = usedotpCheckcriteria.and(new Criteria(Column.getColumn("ADSTFAClaimedOTPBuffer", "TIME_STAMP"), currentTotpValidityTime, QueryConstants.GREATER_THAN) );

		DataObject dobj = CommonUtil.getPersistence().get("ADSTFAClaimedOTPBuffer", usedotpCheckcriteria);
		if (!dobj.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Records a used code in the TFA claimed OTP buffer under the user's login name, domain name
	 * and the TOTP mode id, with the time converted from milliseconds to seconds. This method does
	 * not check isMFAEnabled.
	 */
	public static void addUsedTOTPToFwTFABuffer(Long userId, Long timeStamp, String code) throws Exception {

		String loginName = (String)DBUtil.getColumnValue("AaaLogin", "NAME", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		String domainName = (String)DBUtil.getColumnValue("AaaLogin", "DOMAINNAME", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		Long modeId = ADSTwoFactorHandler.getTwoFactorAuthModeID("TFA_GOOGLE_AUTHENTICATOR");
		JSONObject otpBufferDetails = new JSONObject();

		otpBufferDetails.put("LOGIN_NAME", loginName);
		otpBufferDetails.put("DOMAIN_NAME", domainName);
		otpBufferDetails.put("MODE_ID", modeId);
		otpBufferDetails.put(TIME_STAMP, (long)(Math.floor(timeStamp / 1000)));
		otpBufferDetails.put("OTP", code);
		DBUtil.addRow("ADSTFAClaimedOTPBuffer", otpBufferDetails);
	}

	/**
	 * Returns the resource key used as DISPLAY_NAME for a factor name, matched exactly and
	 * case-sensitively. An unknown name gives null, and a null argument throws.
	 */
	public static String getDefaultDisplayName(String authnFactorName){

		return authnFactorName.equals("GoogleAuthenticator") ? "ids.authn.factors.googleauthn" : authnFactorName.equals("EmailAuthenticator") ? "ids.authn.factors.email" : authnFactorName.equals("BackupCodeAuthenticator") ? "ids.authn.factors.backupcode" : null;
	}

	/**
	 * Returns ENROLLMENT_SETTINGS_ID from the first row of the enrollment settings table. Any
	 * failure, including having no row to read, is logged and gives null, which
	 * handleTFAModeEnableDisable then writes into its settings link row.
	 */
	public static Long getEnrollmentSettingsId(){

		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ENROLLMENTSETTINGS_TABLE));
			selectQuery.addSelectColumn(Column.getColumn(ENROLLMENTSETTINGS_TABLE, ENROLLMENT_SETTINGS_ID));
			DataObject enrollmentDO = CommonUtil.getPersistence().get(selectQuery);

			return (Long) enrollmentDO.getFirstRow(ENROLLMENTSETTINGS_TABLE).get(ENROLLMENT_SETTINGS_ID);

		} catch(Exception e){
			LOGGER.log(Level.SEVERE,"EnrollmentHandler.getEnrollmentSettingsId(): Exception occurred during the enrollment settings ID - ",e);//No I18N
		}

		return null;
	}
}

package com.calvodex.ads.fw.iamapps.handler.sso.idpauth;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLHandler;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.core.validator.AssertionSchemaValidator;
import org.opensaml.saml2.core.validator.ConditionsSpecValidator;
import org.opensaml.saml2.core.validator.LogoutRequestSchemaValidator;
import org.opensaml.saml2.core.validator.LogoutResponseSchemaValidator;
import org.opensaml.saml2.core.validator.ResponseSchemaValidator;
import org.opensaml.saml2.core.validator.StatusSchemaValidator;
import org.opensaml.saml2.core.validator.SubjectSchemaValidator;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignableXMLObject;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Apart from the logger it keeps no state; all members are static except startThread and the inner
 * logout-timer class, which need an instance of this class to be created.
 */
public class SAMLIDPAuthHandler {

    /**
     * Compared with the status code of incoming responses and logout responses, and written as
     * SAML_STATUS when a logout message is built for a session that still has its subject and
     * session index.
     */
    public static final String SAML2_STATUSCODE_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Reads the FORCE_SAML_LOGIN product parameter. A missing parameter gives false, and
     * Boolean.valueOf yields true only for the text "true" in any letter case, so a value such as
     * "yes" or "1" also gives false.
     */
    public static boolean isForceSAMLLogin() {

        boolean forceSAMLLogin = false;

        if (CommonUtil.getProductParamValue("FORCE_SAML_LOGIN") != null) {
            forceSAMLLogin = Boolean.valueOf(CommonUtil.getProductParamValue("FORCE_SAML_LOGIN"));
        }

        return forceSAMLLogin;

    }

    /**
     * Reads the SAML_AUTHENTICATION product feature flag, the same flag that setSAMLStatus writes
     * and addMETrackEntry reports.
     */
    public static boolean isSAMLEnabled() {

        boolean isEnabled = FeatureUtil.getProductFeatureStatus("SAML_AUTHENTICATION");
        return isEnabled;
    }

    /** Whether SAML is on, so that it can (and on plain HTTP, must) be turned off. */
    public static boolean canDisableSaml() {

        // Returns exactly isSAMLEnabled, so any change to how enablement is read changes this
        // answer as well.
        return isSAMLEnabled();
    }

    public static void setSAMLStatus(boolean status) {

        // Writes the flag read by isSAMLEnabled and canDisableSaml; no configuration rows are
        // touched, so stored configurations stay in place while SAML is off.
        FeatureUtil.setProductFeatureStatus("SAML_AUTHENTICATION", status);
    }

    /**
     * Inserts a new configuration or, when AUTH_CONFIG_ID is given, rewrites an existing one, and
     * then replaces its param rows with the whitelisted keys from the input. Returns true on
     * success; any failure is thrown as a plain Exception carrying the original message.
     */
    public static boolean saveSAMLIDPSettings(JSONObject samlConfigDetails) throws Exception {

        DataObject dataObject = null;
        Row row = null;

        Criteria c = null;

        boolean isUpdate = false;
        long authConfigId = 0;

        try {
            // multi config related validation and changes
            if (samlConfigDetails.has("UPDATE_AUTH_CONFIG_ID")) {

                // Hands the named modes over from another config: updateAuthConfigId subtracts
                // this save's mode bits from the config given by UPDATE_AUTH_CONFIG_ID. For
                // example, if that config holds LOGIN_AUTH and MFA_AUTH (mask 3) and
                // AUTH_MODE_NAME is "MFA_AUTH", its mask becomes 3 - 2 = 1.
                updateAuthConfigId(samlConfigDetails.getLong("UPDATE_AUTH_CONFIG_ID"), getAuthModeBitVsName(samlConfigDetails.optString("AUTH_MODE_NAME", null)));

                // A freshly generated URL_CONFIG_ID replaces whatever the input carried. It must
                // be put into samlConfigDetails before the row is filled below, because the row
                // reads it from there.
                samlConfigDetails.put("URL_CONFIG_ID", ProductUniqueSeqGenerator.generateUniqueIdentifier());
            }

            // Checked before any row of this configuration is written, though after the mode
            // hand-over above. isValidCertificate throws on an unparsable, expired or
            // not-yet-valid certificate, and the outer catch passes its message on to the caller.
            if (!isValidCertificate(samlConfigDetails.optString("PUBLIC_KEY", null))) {

                throw new Exception("ads.saml.sso.certificate.invalid_certificate");
            }

            // A blank row is prepared for the insert path; the update path below swaps it for the
            // stored row, so columns not set here keep their stored values.
            dataObject = CommonUtil.getPersistence().constructDataObject();
            row = new Row("ADSIAMIDPAuthConfig");

            // The presence of AUTH_CONFIG_ID alone chooses the update path, and its value must
            // parse as a long or getLong throws.
            if (samlConfigDetails.has("AUTH_CONFIG_ID")) { // update

                isUpdate = true;
                authConfigId = samlConfigDetails.getLong("AUTH_CONFIG_ID");

                c = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), authConfigId, QueryConstants.EQUAL);
                dataObject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", c);

                if (!dataObject.isEmpty()) {
                    row = dataObject.getFirstRow("ADSIAMIDPAuthConfig");
                }
            }

            // A missing URL_CONFIG_ID is stored as null, and a missing IDP_AUTHENTICATOR_ID
            // defaults to authenticator 1.
            row.set("URL_CONFIG_ID", samlConfigDetails.optString("URL_CONFIG_ID", null));
            row.set("IDP_AUTHENTICATOR_ID", samlConfigDetails.optLong("IDP_AUTHENTICATOR_ID", 1));

            if (!isUpdate) {

                // New configs take their mask from the comma-separated AUTH_MODE_NAME and start
                // enabled; for example, "LOGIN_AUTH,TFA_AUTH" gives 1 + 4 = 5.
                row.set("AUTH_MODE_BIT", getAuthModeBitVsName(samlConfigDetails.optString("AUTH_MODE_NAME", null)));
                row.set("IS_ENABLED", true);
                dataObject.addRow(row);

                CommonUtil.getPersistence().add(dataObject);

                // AUTH_CONFIG_ID is read back from the row after the add, where the persistence
                // layer has filled it, so the param rows below can point at the new config.
                authConfigId = (Long) row.get("AUTH_CONFIG_ID");
            } else {
                ((Long) row.get("AUTH_MODE_BIT")).longValue();
                // On update the mask is replaced outright by the new mode list, not merged with
                // the stored one.
                row.set("AUTH_MODE_BIT", getAuthModeBitVsName(samlConfigDetails.optString("AUTH_MODE_NAME", null)));
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);

                // Flushing out old params
                c = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigId, QueryConstants.EQUAL, false);
                // All existing params of this config are deleted before the new set is inserted. A
                // key left out of the input therefore disappears from the config instead of
                // keeping its old value.
                CommonUtil.getPersistence().delete(c);
            }

            dataObject = CommonUtil.getPersistence().constructDataObject();
            // Only these keys are copied from the input. Any other key is not written by this
            // method, including SAML_ADDITIONAL_SECONDS_TO_SERVER_TIME, which validateSAMLResponse
            // reads.
            String[] samlConfigParams = {"ISSUER_URL", "LOGIN_URL", "PUBLIC_KEY", "LOGOUT_URL", "IDP_PROVIDER_NAME", "IDP_PROVIDER_LOGO_NAME", "IDP_PROVIDER_LOGO_PATH", "SAML_MFA_CLASS_LOCATION", "SAML_MFA_METHOD_CALL", "IS_RELAY_STATE_MAND", "SAML_LOGOUT_REQ_SIGNED", "SAML_LOGOUT_RES_SIGNED", "SAML_LOGOUT_CLASS_LOCATION", "SAML_LOGOUT_METHOD_CALL", "SAML_AUTH_CLASS", "IS_ASSERTION_SIGNED_FORCED", "IS_SAML_LOGOUT_DISABLED", "MAP_PARAM_NAME", "MAP_PARAM_DOMAIN_NAME"};

            for (int i = 0; i < samlConfigParams.length; i++) {
                if (samlConfigDetails.has(samlConfigParams[i])) {

                    row = new Row("ADSIAMIDPAuthConfigParams");
                    row.set("AUTH_CONFIG_ID", authConfigId);
                    row.set("PARAM_NAME", samlConfigParams[i]);
                    // Every value is stored as text through optString, so booleans become "true"
                    // or "false" and are parsed back later with Boolean.parseBoolean.
                    row.set("PARAM_VALUE", samlConfigDetails.optString(samlConfigParams[i], null));
                    dataObject.addRow(row);
                }
            }

            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            // Wraps any failure, including one from isValidCertificate, in a plain Exception with
            // the same message text.
            throw new Exception(e.getMessage());
        }

        return true;
    }

    /**
     * Returns the column named by paramName from the ADSIAMIDPAuthType row whose AUTH_TYPE is
     * SAML_AUTH, for example AUTH_LOGIN_URL or AUTH_LOGOUT_URL, which other methods append to base
     * URLs. Gives null when no such row exists or the lookup fails.
     */
    public static String getAuthParamValue(String paramName) {

        try {
            Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthType", "AUTH_TYPE"), "SAML_AUTH", QueryConstants.EQUAL);

            DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthType", crit);

            if (dO.isEmpty()) {
                return null;
            } else {
                Row row = dO.getRow("ADSIAMIDPAuthType");
                return (String) row.get(paramName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Subtracts redAuthModeBit from the mask of the config with this id and saves it; failures are
     * only printed. For example, mask 7 with redAuthModeBit 4 becomes 3. Callers must pass only
     * bits that are set in the stored mask, because plain subtraction equals clearing bits only
     * then.
     */
    public static void updateAuthConfigId(long authConfigId, long redAuthModeBit) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), authConfigId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", crit);
            long currAuthModeBit = 0;
            if (!dO.isEmpty()) {
                Row row;
                Iterator it = dO.getRows("ADSIAMIDPAuthConfig");
                while (it.hasNext()) {
                    row = (Row) it.next();
                    currAuthModeBit = (long) row.get("AUTH_MODE_BIT");
                    row.set("AUTH_MODE_BIT", currAuthModeBit - redAuthModeBit);
                    dO.updateRow(row);
                    CommonUtil.getPersistence().update(dO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all configs whose mask includes LOGIN_AUTH, keyed by AUTH_CONFIG_ID.
     * getSAMLConfigurations catches its own errors, so the result is an empty object rather than
     * null when nothing matches.
     */
    public static JSONObject getSAMLLoginConfigurations() {

        JSONObject samlLoginConfig = null;

        try {
            samlLoginConfig = getSAMLConfigurations("LOGIN_AUTH");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return samlLoginConfig;
    }

    /**
     * Collects every config whose mask contains all bits of authMode, keyed by AUTH_CONFIG_ID as a
     * string. Each entry merges the config's own columns, the authenticator's ICON_STYLE and
     * IDP_AUTHENTICATOR, and then all of its params, so a param with the same name as one of those
     * keys overwrites it. Errors are printed, and whatever was gathered so far is returned.
     */
    public static JSONObject getSAMLConfigurations(String authMode) {

        JSONObject samlConfigurations = new JSONObject();

        JSONObject samlConfiguration = null;

        Criteria crit1 = null;
        Criteria crit2 = null;

        DataObject dO = null;

        Row row1 = null;
        Row row2 = null;

        // A null authMode, or one whose first name is unknown, makes getAuthModeBitVsName return
        // 0. Since 0 & mask == 0 for any mask, every config then passes the test below.
        Long reqModeBit = getAuthModeBitVsName(authMode);

        try {
            DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", (Criteria) null);

            if (!dataobject.isEmpty()) {

                Iterator it1 = dataobject.getRows("ADSIAMIDPAuthConfig");
                while (it1.hasNext()) {

                    samlConfiguration = new JSONObject();

                    row1 = (Row) it1.next();

                    Long authModeBit = (Long) row1.get("AUTH_MODE_BIT");

                    // This is a subset test. For reqModeBit 1, a config with mask 3 passes (1 & 3
                    // = 1), and one with mask 2 does not (1 & 2 = 0).
                    if ((reqModeBit & authModeBit) == reqModeBit) {

                        Long authConfigId = (Long) row1.get("AUTH_CONFIG_ID");
                        Long authenticatorId = (Long) row1.get("IDP_AUTHENTICATOR_ID");

                        samlConfiguration.put("AUTH_CONFIG_ID", authConfigId);
                        samlConfiguration.put("IDP_AUTHENTICATOR_ID", row1.get("IDP_AUTHENTICATOR_ID"));

                        crit1 = new Criteria(Column.getColumn("ADSIAMIDPAuthenticators", "IDP_AUTHENTICATOR_ID"), authenticatorId, QueryConstants.EQUAL);
                        dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthenticators", crit1);

                        // An authenticator id with no matching row leaves ICON_STYLE and
                        // IDP_AUTHENTICATOR out of the entry.
                        if (!dO.isEmpty()) {
                            Iterator it2 = dO.getRows("ADSIAMIDPAuthenticators");
                            while (it2.hasNext()) {
                                row2 = (Row) it2.next();
                                samlConfiguration.put("ICON_STYLE", (String) row2.get("ICON_STYLE"));
                                samlConfiguration.put("IDP_AUTHENTICATOR", (String) row2.get("IDP_AUTHENTICATOR"));
                            }
                        }

                        samlConfiguration.put("AUTH_MODE_BIT", row1.get("AUTH_MODE_BIT"));
                        samlConfiguration.put("URL_CONFIG_ID", row1.get("URL_CONFIG_ID"));

                        crit2 = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigId, QueryConstants.EQUAL);
                        dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", crit2);

                        if (!dO.isEmpty()) {
                            Iterator it2 = dO.getRows("ADSIAMIDPAuthConfigParams");
                            while (it2.hasNext()) {
                                row2 = (Row) it2.next();
                                samlConfiguration.put((String) row2.get("PARAM_NAME"), (String) row2.get("PARAM_VALUE"));
                            }
                        }

                        samlConfigurations.put(authConfigId.toString(), samlConfiguration);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return samlConfigurations;

    }

    /**
     * Same entry shape as the mode-based overload, but for exactly one config. The result is keyed
     * by authConfigId and is empty when no config has that id.
     */
    public static JSONObject getSAMLConfigurations(Long authConfigId) {

        JSONObject samlConfigurations = new JSONObject();

        JSONObject samlConfiguration = null;

        Criteria crit1 = null;
        Criteria crit2 = null;

        DataObject dO = null;

        Row row1 = null;
        Row row2 = null;

        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), authConfigId, QueryConstants.EQUAL);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", criteria);

            if (!dataobject.isEmpty()) {

                samlConfiguration = new JSONObject();

                row1 = dataobject.getFirstRow("ADSIAMIDPAuthConfig");

                Long authenticatorId = (Long) row1.get("IDP_AUTHENTICATOR_ID");

                samlConfiguration.put("AUTH_CONFIG_ID", authConfigId);
                samlConfiguration.put("IDP_AUTHENTICATOR_ID", row1.get("IDP_AUTHENTICATOR_ID"));

                crit1 = new Criteria(Column.getColumn("ADSIAMIDPAuthenticators", "IDP_AUTHENTICATOR_ID"), authenticatorId, QueryConstants.EQUAL);
                dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthenticators", crit1);

                if (!dO.isEmpty()) {
                    Iterator it2 = dO.getRows("ADSIAMIDPAuthenticators");
                    while (it2.hasNext()) {
                        row2 = (Row) it2.next();
                        samlConfiguration.put("ICON_STYLE", row2.get("ICON_STYLE"));
                        samlConfiguration.put("IDP_AUTHENTICATOR", row2.get("IDP_AUTHENTICATOR"));
                    }
                }

                samlConfiguration.put("AUTH_MODE_BIT", row1.get("AUTH_MODE_BIT"));
                samlConfiguration.put("URL_CONFIG_ID", row1.get("URL_CONFIG_ID"));

                crit2 = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigId, QueryConstants.EQUAL);
                dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", crit2);

                if (!dO.isEmpty()) {
                    Iterator it2 = dO.getRows("ADSIAMIDPAuthConfigParams");

                    while (it2.hasNext()) {
                        row2 = (Row) it2.next();
                        samlConfiguration.put((String) row2.get("PARAM_NAME"), row2.get("PARAM_VALUE"));
                    }
                }

                samlConfigurations.put(authConfigId.toString(), samlConfiguration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return samlConfigurations;

    }

    /**
     * Lists the authenticators fetched together with the SAML_AUTH auth type row, keyed by
     * authenticator id as text. Each entry carries the id and the name twice: once under their
     * column names and once as SERVER_VALUE/CLIENT_VALUE, the pair that getSAMLIdpAuthenticators
     * and mappingAttribueList also use.
     */
    public static JSONObject getSAMLIdpList() {

        JSONObject samlIDPAuthList = new JSONObject();

        JSONObject samlIDPAuthenticator = null;

        Row row = null;

        try {
            List<String> tables = Arrays.asList(new String[]{"ADSIAMIDPAuthenticators", "ADSIAMIDPAuthType"});

            Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthType", "AUTH_TYPE"), "SAML_AUTH", QueryConstants.EQUAL);

            DataObject dataobject = CommonUtil.getPersistence().get(tables, crit);

            if (!dataobject.isEmpty()) {

                Iterator it = dataobject.getRows("ADSIAMIDPAuthenticators");
                while (it.hasNext()) {
                    samlIDPAuthenticator = new JSONObject();
                    row = (Row) it.next();
                    samlIDPAuthenticator.put("IDP_AUTHENTICATOR_ID", row.get("IDP_AUTHENTICATOR_ID").toString());
                    samlIDPAuthenticator.put("IDP_AUTHENTICATOR", row.get("IDP_AUTHENTICATOR"));
                    samlIDPAuthenticator.put("SERVER_VALUE", row.get("IDP_AUTHENTICATOR_ID").toString());
                    samlIDPAuthenticator.put("CLIENT_VALUE", row.get("IDP_AUTHENTICATOR"));
                    samlIDPAuthList.put(row.get("IDP_AUTHENTICATOR_ID").toString(), samlIDPAuthenticator);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return samlIDPAuthList;

    }

    /**
     * Array form of getSAMLIdpList that holds only the SERVER_VALUE/CLIENT_VALUE pair. Here
     * SERVER_VALUE keeps the id's stored type instead of being turned into text.
     */
    public static JSONArray getSAMLIdpAuthenticators() {
        JSONArray samlIDPAuthList = new JSONArray();

        JSONObject samlIDPAuthenticator = null;

        Row row = null;

        try {
            List<String> tables = Arrays.asList(new String[]{"ADSIAMIDPAuthenticators", "ADSIAMIDPAuthType"});

            Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthType", "AUTH_TYPE"), "SAML_AUTH", QueryConstants.EQUAL);

            DataObject dataobject = CommonUtil.getPersistence().get(tables, crit);

            if (!dataobject.isEmpty()) {

                Iterator it = dataobject.getRows("ADSIAMIDPAuthenticators");
                while (it.hasNext()) {
                    samlIDPAuthenticator = new JSONObject();

                    row = (Row) it.next();

                    samlIDPAuthenticator.put("SERVER_VALUE", row.get("IDP_AUTHENTICATOR_ID"));
                    samlIDPAuthenticator.put("CLIENT_VALUE", (String) row.get("IDP_AUTHENTICATOR"));

                    samlIDPAuthList.put(samlIDPAuthenticator);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return samlIDPAuthList;
    }

    /**
     * Lists every mapping attribute as a pair of SERVER_VALUE (UNIQUE_ID) and CLIENT_VALUE (the
     * attribute name). Although declared to throw, it catches everything and returns what it has
     * gathered, possibly an empty array.
     */
    public static JSONArray mappingAttribueList() throws Exception {
        JSONArray mappingAttributeList = new JSONArray();

        JSONObject mappingAttributeValueList = null;

        Row row = null;

        try {

            DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMIDPMappingAttributes", (Criteria) null);

            if (!dataobject.isEmpty()) {
                Iterator it = dataobject.getRows("ADSIAMIDPMappingAttributes");
                while (it.hasNext()) {
                    mappingAttributeValueList = new JSONObject();
                    row = (Row) it.next();
                    mappingAttributeValueList.put("SERVER_VALUE", row.get("UNIQUE_ID"));
                    mappingAttributeValueList.put("CLIENT_VALUE", (String) row.get("MAPPING_ATTRIBUTE_NAME"));
                    mappingAttributeList.put(mappingAttributeValueList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mappingAttributeList;
    }

    public static JSONObject getCustomServerUrl() throws Exception {

        JSONObject customUrlProps = new JSONObject();

        JSONObject serverDetails = CommonUtil.getServerDetails();

        String protocol = serverDetails.optString("PROTOCOL").equals("HTTP") ? "http" : "https";
        String port = serverDetails.optString("PORT", null);
        String hostName = serverDetails.optString("HOST_NAME", null);

        String customServerUrl = CommonUtil.getProductParamValue("SAML_CUSTOM_URL");

        // An empty SAML_CUSTOM_URL means no override. A set value is used as given, so it should
        // hold the host and an optional port but no scheme, since the scheme is prefixed below.
        if (customServerUrl.equalsIgnoreCase("")) {
            customServerUrl = hostName + ":" + port;
        }

        customUrlProps.put("protocol", protocol + "://");
        customUrlProps.put("customServerUrl", customServerUrl);
        customUrlProps.put("serverURL", protocol + "://" + customServerUrl);

        return customUrlProps;
    }

    public static JSONObject getIDPLoginUrl(HttpServletRequest request) throws Exception {

        String acsUrl = null;
        String relayState = null;
        String portNumber = "";
        String protocol = "http";

        int serverport = request.getServerPort();
        boolean isProtocolSecured = request.isSecure();

        try {

            // Default ports are left out of the URL: 80 or 443 give no port suffix, whatever the
            // scheme.
            if (serverport != 80 && serverport != 443) {
                portNumber = ":" + String.valueOf(serverport);
            }

            if (isProtocolSecured) {
                protocol = "https";
            }
            acsUrl = protocol + "://" + InetAddress.getLocalHost().getHostName() + portNumber;
            relayState = protocol + "://" + InetAddress.getLocalHost().getHostName() + portNumber + getAuthParamValue("AUTH_LOGIN_URL");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the host lookup above failed, acsUrl and relayState are still null here and are
        // passed on as null.
        return getIDPLoginUrl(Long.valueOf(1), acsUrl, null, relayState);
    }

    /**
     * Shorthand for the main getIDPLoginUrl: LOGIN_AUTH (bit 1), all configs and a null relay
     * state.
     */
    public static JSONObject getIDPLoginUrl(String acsUrl) throws Exception {

        return getIDPLoginUrl(Long.valueOf(1), acsUrl, null, null);
    }

    public static JSONObject getIDPLoginUrl(String acsUrl, String relayState) throws Exception {

        return getIDPLoginUrl(Long.valueOf(1), acsUrl, null, relayState);

    }

    /**
     * Keeps the caller's mode bits but searches all configs.
     */
    public static JSONObject getIDPLoginUrl(Long authModeBit, String acsUrl, String relayState) throws Exception {

        return getIDPLoginUrl(authModeBit, acsUrl, null, relayState);

    }

    public static JSONObject getIDPLoginUrl(Long authModeBit, String acsUrl) throws Exception {

        return getIDPLoginUrl(authModeBit, acsUrl, null, null);

    }

    /**
     * Builds the IdP redirect for every config whose mask contains authModeBit, or only for
     * authConfigId when it is given. All matching configs write into the same object, so when
     * several match, the last one iterated decides the returned URLs. Returns an empty object when
     * none match; errors are printed and the partly filled object is returned.
     */
    public static JSONObject getIDPLoginUrl(Long authModeBit, String acsUrl, Long authConfigId, String relayState) throws Exception {

        JSONObject samlConfiguration = new JSONObject();

        try {

            String loginUrl = null;
            String issuerUrl = null;
            String samlRequest = null;
            Criteria crit = null;

            // A null criteria makes the query below return every config row.
            if (authConfigId != null) {
                crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), authConfigId, QueryConstants.EQUAL);
            }

            DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", crit);
            DataObject dataObject = null;

            String samlLoginPath = getAuthParamValue("AUTH_LOGIN_URL");

            if (!dO.isEmpty()) {
                Iterator it1 = dO.getRows("ADSIAMIDPAuthConfig");
                while (it1.hasNext()) {
                    Row row1 = (Row) it1.next();
                    if ((authModeBit & (Long) row1.get("AUTH_MODE_BIT")) == authModeBit) {
                        samlConfiguration.put("ACS_URL", acsUrl + samlLoginPath + "/" + (String) row1.get("URL_CONFIG_ID"));
                        samlConfiguration.put("URL_CONFIG_ID", (String) row1.get("URL_CONFIG_ID"));
                        samlConfiguration.put("SP_ISSUER_URL", acsUrl + samlLoginPath + "/" + (String) row1.get("URL_CONFIG_ID"));

                        crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), (Long) row1.get("AUTH_CONFIG_ID"), QueryConstants.EQUAL);
                        dataObject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", crit);
                        Iterator it2 = dataObject.getRows("ADSIAMIDPAuthConfigParams");
                        while (it2.hasNext()) {
                            Row row2 = (Row) it2.next();
                            // Only LOGIN_URL and ISSUER_URL are taken from the params; other keys
                            // are ignored here.
                            if ("LOGIN_URL".equals((String) row2.get("PARAM_NAME"))) {
                                loginUrl = ((String) row2.get("PARAM_VALUE"));
                            }
                            if ("ISSUER_URL".equals((String) row2.get("PARAM_NAME"))) {
                                issuerUrl = ((String) row2.get("PARAM_VALUE"));
                            }
                        }

                        samlConfiguration.put("LOGIN_URL", loginUrl);
                        samlConfiguration.put("ISSUER_URL", issuerUrl);

                        // The request builder receives the object with the URLs and IdP fields
                        // already set, and its encoded request is read back from
                        // IDP_SAML_LOGIN_REQUEST.
                        SAMLAuthnRequestBuilder.generateSAMLRequest(samlConfiguration);
                        samlRequest = samlConfiguration.optString("IDP_SAML_LOGIN_REQUEST", null);

                        loginUrl = loginUrl.contains("?") ? (loginUrl + "&" + "SAMLRequest=" + samlRequest) : (loginUrl + "?" + "SAMLRequest=" + samlRequest);
                        
                        // A non-empty relay state is base64 encoded and then URL encoded before
                        // being appended as RelayState; an empty string adds nothing.
                        if( !"".equals(relayState)  ) {
                        	String encodedRelayState = SSOSAMLHandler.base64Encode(relayState);
                        	loginUrl = loginUrl + "&RelayState=" + URLEncoder.encode(encodedRelayState);
                        }

                        samlConfiguration.put("SAML_REDIRECT_URL", loginUrl);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return samlConfiguration;
    }

    /**
     * Redirects the browser to the LOGIN_AUTH redirect built from this request. Any failure is
     * only printed, and no other response is written here.
     */
    public static void sendSAMLRequest(HttpServletRequest request, HttpServletResponse response) {

        try {

            JSONObject idpLoginDetails = getIDPLoginUrl(request);

            String idpLoginUrl = idpLoginDetails.optString("SAML_REDIRECT_URL", null);

            response.sendRedirect(idpLoginUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a stored login request entry has this id. It only reads; getSAMLReqProps is what
     * removes the entry once it is consumed. Errors give false.
     */
    public static boolean isInResponseToValid(String inResponseTo) {

        try {

            Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPSAMLReqEntries", "REQUEST_ID"), inResponseTo, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPSAMLReqEntries", crit);
            if (dO.isEmpty()) {
                return false;
            } else {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the config through the URL_CONFIG_ID request attribute and asks the class named by its
     * SAML_AUTH_CLASS param for the product access URL. Gives an empty string when the config has
     * no such class or anything fails.
     */
    public static String getAccessUrl(HttpServletRequest request) throws Exception {

        String accessUrl = "";

        try {

            String urlConfigId = (String) request.getAttribute("URL_CONFIG_ID");

            JSONObject samlConfigParams = getSAMLConfigDetails(urlConfigId);

            if (samlConfigParams.has("SAML_AUTH_CLASS")) {

                SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(samlConfigParams.optString("SAML_AUTH_CLASS", null));
                accessUrl = samlAuthClass.getProductAccessUrl();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return accessUrl;
    }

    /**
     * Request-based logout entry point. It gathers the access URL, the subject, session index and
     * NameID format saved in the session, and any logout request id that isValidSAMLLogoutRequest
     * set on the request, then passes them on. The access URL also serves as the relay state.
     */
    public static JSONObject getIDPLogoutDetails(HttpServletRequest request, Boolean isSAMLLogoutReq) throws Exception {

        String accessUrl = null;
        String samlSessionIndex = null;
        String samlSubject = null;
        String samlNameIDFormat = null;
        String reqId = null;

        try {

            accessUrl = getAccessUrl(request);
            // getSession() creates a session when none exists. In that case these attributes are
            // null and the logout status becomes RequestDenied.
            samlSessionIndex = (String) request.getSession().getAttribute("SAML_SESSION_INDEX");
            samlSubject = (String) request.getSession().getAttribute("SAML_SUBJECT");
            samlNameIDFormat = (String) request.getSession().getAttribute("SAML_NAMEID_FORMAT");
            reqId = (String) request.getAttribute("SAML_LOGOUT_REQUEST_ID");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return getIDPLogoutDetails(accessUrl, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
    }

    /**
     * Same as above, but with the caller's relay state instead of the access URL.
     */
    public static JSONObject getIDPLogoutDetails(HttpServletRequest request, String relayState, Boolean isSAMLLogoutReq) throws Exception {

        String accessUrl = null;
        String samlSessionIndex = null;
        String samlSubject = null;
        String samlNameIDFormat = null;
        String reqId = null;

        try {

            accessUrl = getAccessUrl(request);
            samlSessionIndex = (String) request.getSession().getAttribute("SAML_SESSION_INDEX");
            samlSubject = (String) request.getSession().getAttribute("SAML_SUBJECT");
            samlNameIDFormat = (String) request.getSession().getAttribute("SAML_NAMEID_FORMAT");
            reqId = (String) request.getAttribute("SAML_LOGOUT_REQUEST_ID");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return getIDPLogoutDetails(accessUrl, relayState, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
    }

    /**
     * Same again, but the caller supplies the access URL, so no SAML_AUTH_CLASS instance is
     * created.
     */
    public static JSONObject getIDPLogoutDetails(HttpServletRequest request, String accessUrl, String relayState, Boolean isSAMLLogoutReq) throws Exception {

        String samlSessionIndex = null;
        String samlSubject = null;
        String samlNameIDFormat = null;
        String reqId = null;

        try {

            samlSessionIndex = (String) request.getSession().getAttribute("SAML_SESSION_INDEX");
            samlSubject = (String) request.getSession().getAttribute("SAML_SUBJECT");
            samlNameIDFormat = (String) request.getSession().getAttribute("SAML_NAMEID_FORMAT");
            reqId = (String) request.getAttribute("SAML_LOGOUT_REQUEST_ID");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return getIDPLogoutDetails(accessUrl, relayState, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
    }

    /**
     * Uses the access URL as the relay state too.
     */
    public static JSONObject getIDPLogoutDetails(String accessUrl, String samlSessionIndex, String samlSubject, String samlNameIDFormat, Boolean isSAMLLogoutReq, String reqId) throws Exception {

        return getIDPLogoutDetails(accessUrl, accessUrl, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
    }

    /**
     * Fixes the mode to LOGIN_AUTH (bit 1) and searches all configs.
     */
    public static JSONObject getIDPLogoutDetails(String accessUrl, String relayState, String samlSessionIndex, String samlSubject, String samlNameIDFormat, Boolean isSAMLLogoutReq, String reqId) throws Exception {

        return getIDPLogoutDetails(Long.valueOf(1), accessUrl, relayState, null, samlSessionIndex, samlSubject, samlNameIDFormat, isSAMLLogoutReq, reqId);
    }

    /**
     * Builds either a logout request (isSAMLLogoutReq true) or a logout response for every config
     * whose mask contains authModeBit, all writing into one returned object. For a config without
     * a LOGOUT_URL param, only SP_ISSUER_URL and the session fields are added. Errors are printed
     * and the partly filled object is returned.
     */
    public static JSONObject getIDPLogoutDetails(Long authModeBit, String accessUrl, String relayState, Long authConfigId, String samlSessionIndex, String samlSubject, String samlNameIDFormat, Boolean isSAMLLogoutReq, String reqId) throws Exception {

        JSONObject samlConfiguration = new JSONObject();

        try {

            String logoutUrl = "";
            String samlLogoutRequest = null;
            String samlLogoutResponse = null;
            String samlSignature = null;

            Boolean isSAMLLogoutSigned = false;

            Criteria criteria = null;

            if (authConfigId != null) {
                criteria = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID"), authConfigId, QueryConstants.EQUAL);
            }

            DataObject dO1 = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", criteria);
            DataObject dO2 = null;

            String samlLoginPath = getAuthParamValue("AUTH_LOGIN_URL");

            if (!dO1.isEmpty()) {

                Iterator it1 = dO1.getRows("ADSIAMIDPAuthConfig");
                while (it1.hasNext()) {
                    Row row1 = (Row) it1.next();
                    if ((authModeBit & (Long) row1.get("AUTH_MODE_BIT")) == authModeBit) {

                        samlConfiguration.put("SP_ISSUER_URL", accessUrl + samlLoginPath + "/" + (String) row1.get("URL_CONFIG_ID"));
                        samlConfiguration.put("SAML_SESSION_INDEX", samlSessionIndex);
                        samlConfiguration.put("SAML_SUBJECT", samlSubject);
                        samlConfiguration.put("SAML_NAMEID_FORMAT", samlNameIDFormat);

                        criteria = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), (Long) row1.get("AUTH_CONFIG_ID"), QueryConstants.EQUAL);
                        dO2 = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", criteria);
                        Iterator it2 = dO2.getRows("ADSIAMIDPAuthConfigParams");
                        while (it2.hasNext()) {
                            Row row2 = (Row) it2.next();
                            if ("LOGOUT_URL".equals((String) row2.get("PARAM_NAME"))) {
                                logoutUrl = ((String) row2.get("PARAM_VALUE"));
                            }
                            // The signing flag comes from SAML_LOGOUT_REQ_SIGNED when building a
                            // request and from SAML_LOGOUT_RES_SIGNED when building a response; an
                            // absent param leaves it false. isSAMLLogoutReq is unboxed here, so it
                            // must not be null.
                            if (isSAMLLogoutReq && "SAML_LOGOUT_REQ_SIGNED".equals((String) row2.get("PARAM_NAME"))) {
                                isSAMLLogoutSigned = Boolean.parseBoolean((String) row2.get("PARAM_VALUE"));
                            } else if (!isSAMLLogoutReq && "SAML_LOGOUT_RES_SIGNED".equals((String) row2.get("PARAM_NAME"))) {
                                isSAMLLogoutSigned = Boolean.parseBoolean((String) row2.get("PARAM_VALUE"));
                            }
                        }

                        // With no LOGOUT_URL configured, no logout message is built for this
                        // config.
                        if (!"".equals(logoutUrl)) {

                            samlConfiguration.put("SAML_STATUS", SAML2_STATUSCODE_SUCCESS);

                            // Without a session index or a subject, the status is downgraded to
                            // RequestDenied, for example for a session that lacks the SAML
                            // attributes.
                            if (samlSessionIndex == null || samlSubject == null) {
                                samlConfiguration.put("SAML_STATUS", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied");
                            }

                            samlConfiguration.put("LOGOUT_URL", logoutUrl);
                            samlConfiguration.put("IS_SIGNED_SAML_LOGOUT", isSAMLLogoutSigned);

                            if (isSAMLLogoutReq) {
                                SAMLAuthnRequestBuilder.generateSAMLLogoutRequest(samlConfiguration);
                                // The relay state is base64 encoded on the request path, and the
                                // signature algorithm URI names RSA with SHA-256.
                                samlConfiguration.put("IDP_SAML_RELAYSTATE", SSOSAMLHandler.base64Encode(relayState) );
                                samlConfiguration.put("IDP_SAML_REQUEST_SIGALG", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
                            } else {
                                // Log out Response
                                samlConfiguration.put("SAML_LOGOUT_REQUEST_ID", reqId);
                                // The id of the IdP's logout request is put in first so the
                                // response builder can answer it. The builder's output is read
                                // back from IDP_SAML_LOGOUT_RESPONSE.
                                SAMLAuthnRequestBuilder.generateSAMLLogoutResponse(samlConfiguration);
                                samlLogoutResponse = samlConfiguration.optString("IDP_SAML_LOGOUT_RESPONSE", null);

                                // The response URL always uses ? as the separator, unlike the
                                // login URL. It carries SAMLResponse, Signature and SigAlg, and
                                // only SigAlg is URL encoded here.
                                logoutUrl = logoutUrl + "?" + "SAMLResponse=" + samlLogoutResponse + "&" + "Signature=" + samlSignature + "&" + "SigAlg=" + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "UTF-8");
                                samlConfiguration.put("SAML_LOGOUT_URL", logoutUrl);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Runs after the try, so even a build that failed part way records any
        // SAML_LOGOUT_REQUEST_ID in ADSIAMIDPSAMLLogoutReqEntries. The logout timer thread and
        // isValidSAMLLogoutResponse later look the id up and delete it.
        if(samlConfiguration.has("SAML_LOGOUT_REQUEST_ID")) {
          addSAMLLogoutRequestId(samlConfiguration.optString("SAML_LOGOUT_REQUEST_ID", null));
        }

        return samlConfiguration;

    }

    /**
     * Stores one pending SAML request entry. LOGIN_ID and EXPIRY_TIME go through optString and
     * Long.parseLong, so numbers and numeric text both work. A missing or non-numeric value
     * throws, is printed, and no row is written.
     */
    public static void setSAMLReqProps(JSONObject samlReqProps) {
        try {

            DataObject dO = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSIAMIDPSAMLReqEntries");

            row.set("REQUEST_ID", samlReqProps.optString("REQUEST_ID", null));
            row.set("OPERATION", samlReqProps.optString("OPERATION", null));
            row.set("LOGIN_ID", Long.parseLong(samlReqProps.optString("LOGIN_ID", null)));
            row.set("PARAMS", samlReqProps.optString("PARAMS", null));
            row.set("EXPIRY_TIME", Long.parseLong(samlReqProps.optString("EXPIRY_TIME", null)));

            dO.addRow(row);
            CommonUtil.getPersistence().add(dO);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills samlReqProps in place with the stored LOGIN_ID, OPERATION, PARAMS and EXPIRY_TIME for
     * its REQUEST_ID, then deletes the entry. Each stored request can therefore be read once: a
     * second call with the same id adds nothing, and an unknown id leaves the object unchanged.
     */
    public static void getSAMLReqProps(JSONObject samlReqProps) {

        try {
            String requestId = StrUtil.queryEscape(samlReqProps.optString("REQUEST_ID", null));
            Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPSAMLReqEntries", "REQUEST_ID"), requestId, QueryConstants.EQUAL);

            DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPSAMLReqEntries", crit);

            if (!dO.isEmpty()) {
                Iterator it = dO.getRows("ADSIAMIDPSAMLReqEntries");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    samlReqProps.put("LOGIN_ID", (Long) row.get("LOGIN_ID"));
                    samlReqProps.put("OPERATION", (String) row.get("OPERATION"));
                    samlReqProps.put("PARAMS", (String) row.get("PARAMS"));
                    samlReqProps.put("EXPIRY_TIME", (Long) row.get("EXPIRY_TIME"));
                }
                CommonUtil.getPersistence().delete(crit);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a config by its URL_CONFIG_ID and returns AUTH_CONFIG_ID, AUTH_MODE_BIT and all of
     * its params in one flat object. When nothing matches, the object is empty, and callers that
     * then call getLong on AUTH_MODE_BIT get a JSONException.
     */
    public static JSONObject getSAMLConfigDetails(String urlConfigId) {

        JSONObject samlConfigDetails = new JSONObject();

        try {
            urlConfigId = StrUtil.queryEscape(urlConfigId);

            Criteria c = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "URL_CONFIG_ID"), urlConfigId, QueryConstants.EQUAL);

            DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", c);

            if (!dataObject.isEmpty()) {

                Row r = dataObject.getFirstRow("ADSIAMIDPAuthConfig");

                Long authConfigId = (Long)r.get("AUTH_CONFIG_ID");
                samlConfigDetails.put("AUTH_CONFIG_ID", r.get("AUTH_CONFIG_ID"));
                samlConfigDetails.put("AUTH_MODE_BIT", (Long) r.get("AUTH_MODE_BIT"));
                
                c = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigId, QueryConstants.EQUAL);
                
                DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", c);

                if (!dO.isEmpty()) {
                    Iterator it = dO.getRows("ADSIAMIDPAuthConfigParams");

                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        samlConfigDetails.put((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return samlConfigDetails;
    }
    
    /**
     * Sums the bit of each comma-separated mode name, so "LOGIN_AUTH,MFA_AUTH" gives 1 + 2 = 3.
     * Names are matched exactly, with no trimming or case folding. An unknown name makes
     * Long.parseLong(null) throw, which is printed, and the sum so far is returned; "LOGIN_AUTH,
     * MFA_AUTH" gives 1 because of the space. A null name gives 0. A repeated name counts twice,
     * so "MFA_AUTH,MFA_AUTH" gives 4, the TFA_AUTH value.
     */
    public static long getAuthModeBitVsName(String authModeName) {
        Long authModeBit = 0L;
        try{
            // Name-to-bit table in which each bit is a distinct power of two, so masks can be
            // combined and tested with &. getAuthModeNameVsBit uses the same literal, and the two
            // must be kept in step.
            JSONObject authModeBitVsName = new JSONObject("{LOGIN_AUTH:1,MFA_AUTH:2,TFA_AUTH:4}");
            
            String[] authModes = authModeName.split(",");
            for(int i=0, length= authModes.length; i<length; i++) {
                authModeBit = authModeBit + Long.parseLong( authModeBitVsName.optString(authModes[i], null) );
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return authModeBit;
    }
    
    /**
     * Reverse of getAuthModeBitVsName: lists each mode whose bit is set, each followed by a comma.
     * So 5 gives LOGIN_AUTH and TFA_AUTH with a trailing comma, and 0 gives an empty string. The
     * names follow the JSONObject's key iteration order, not the order in the literal. A null mask
     * throws on unboxing, which is printed and yields an empty string.
     */
    public static String getAuthModeNameVsBit(Long authModeBit) {
        String authModeName = "";
        try{
            JSONObject authModeBitVsName = new JSONObject("{LOGIN_AUTH:1,MFA_AUTH:2,TFA_AUTH:4}");
            Iterator<String> keysAuthMode = authModeBitVsName.keys();
            String authKey;
            Long authBit;
            while (keysAuthMode.hasNext()) {
                authKey = keysAuthMode.next();
                authBit = Long.parseLong( authModeBitVsName.optString(authKey, null) );
                if( (authModeBit & authBit) == authBit ) {
                    authModeName += authKey+",";
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return authModeName;
    }
    
    /**
     * Parses the SAMLResponse parameter and checks it against the config named by the
     * URL_CONFIG_ID request attribute and the flow in the AUTH_FLOW request attribute. On success
     * it returns the NameID, its format and the session index as user details, and it sets
     * SAML_FLOW in the session. On a failed check it returns null and leaves the exception's
     * message key in the statusMessage request attribute.
     */
    public static JSONObject validateSAMLResponse(HttpServletRequest request) throws Exception {

        Response samlResponse = null;
        Assertion assertion = null;
        Subject samlSubject = null;
        Status status = null;
        StatusCode statusCode = null;

        JSONObject userDetails = null;

        String samlNameID = null;
        String samlNameIDFormat = null;
        
        String samlFlow;

        boolean isResponseValidated = false;

        try {
            // OpenSAML must be bootstrapped before getXMLObject can find an unmarshaller; this is
            // repeated on every call.
            DefaultBootstrap.bootstrap();

            // getXMLObject yields null for unreadable input, and a message of another type fails
            // the cast. Either way the checks below throw and end in the outer catch.
            samlResponse = (Response) SAMLIDPAuthHandler.getXMLObject(request.getParameter("SAMLResponse"));

            try {

                ResponseSchemaValidator samlResponseValidator = new ResponseSchemaValidator();
                samlResponseValidator.validate(samlResponse);

                status = samlResponse.getStatus();

                StatusSchemaValidator statusValidator = new StatusSchemaValidator();
                statusValidator.validate(status);

                statusCode = status.getStatusCode();
                String statusMessage = statusCode.getValue();

                // Any top-level status other than Success is rejected before the assertion is
                // looked at.
                if (!SAML2_STATUSCODE_SUCCESS.equals(statusMessage)) {
                    throw new Exception("ads.login.common.error.saml_response_status_not_success");
                }

                // Only the first assertion is examined; any further assertions in the response are
                // ignored.
                if(samlResponse.getAssertions().size() > 0)
                    assertion = samlResponse.getAssertions().get(0);
                
                AssertionSchemaValidator assertionValidator = new AssertionSchemaValidator();
                assertionValidator.validate(assertion);

            } catch (ValidationException ve) {
                // Schema failures are logged in detail but reported only as one generic message
                // key.
                LOGGER.log(Level.INFO, "EXCEPTION :: " + ve.getMessage());
                throw new Exception("ads.login.common.error.invalid_saml_response_or_assertion");
            }

            // The issuer is taken from the assertion, not from the response element.
            String issuerUrl = assertion.getIssuer().getValue();
            String requestID = (String) request.getSession().getAttribute(issuerUrl);
            String inResponseTo = samlResponse.getInResponseTo();
            String urlConfigId = (String) request.getAttribute("URL_CONFIG_ID");
            String authFlow = (String) request.getAttribute("AUTH_FLOW");
            // A missing RelayState becomes an empty string, so the decode below and the mode
            // lookup further down work on a non-null value.
            String relayState = request.getParameter("RelayState") != null ? request.getParameter("RelayState") : "";
            
            if( !"".equals( relayState) ) {
            	relayState = SSOSAMLHandler.decode(relayState);
            }

            // The assertion's issuer must equal the config's stored ISSUER_URL exactly, including
            // letter case.
            if (!SAMLIDPAuthHandler.isValidIssuerUrl(issuerUrl, urlConfigId)) {
                throw new Exception("ads.login.common.error.invalid_issuer_url_found");
            }

            // The factor-authentication flow accepts only SP-initiated responses: InResponseTo
            // must be present and must match a stored request entry.
            if (authFlow.equals("FACTOR_AUTHENTICATION") ) {
                if ( inResponseTo == null ) {
                    throw new Exception("ads.login.common.error.idp_initiated_saml");
                } else if (!isInResponseToValid(inResponseTo)) {
                    throw new Exception("ads.login.common.error.invalid_saml_invalid_inresponseto");
                }
            }

            // The response is labelled SP-initiated only in the SAML_LOGIN flow with an
            // InResponseTo; in that flow the value is not checked against stored entries here.
            samlFlow = "IDP_INITIATED_SAML_SSO";

            if (authFlow.equals("SAML_LOGIN") && inResponseTo != null) {
                samlFlow = "SP_INITIATED_SAML_SSO";
            }

            request.getSession().setAttribute("SAML_FLOW", samlFlow);
            // InResponseTo, which is null for an IdP-initiated login, is handed to the caller as
            // the REQUEST_ID request attribute.
            request.setAttribute("REQUEST_ID", inResponseTo);

            JSONObject samlConfigDetails = getSAMLConfigDetails(urlConfigId);
            
            // The login flow always asks for LOGIN_AUTH. Other flows take the text after the last
            // "/" of the decoded relay state as the mode name, so a relay state ending in
            // "/MFA_AUTH" gives bit 2, and one without any "/" is used whole.
            String authMode = "SAML_LOGIN".equals(authFlow) ? "LOGIN_AUTH" : relayState.substring( relayState.lastIndexOf("/")+1, relayState.length());
            
            long reqAuthBit = getAuthModeBitVsName(authMode);
            long assignedAuthBit = samlConfigDetails.getLong("AUTH_MODE_BIT");
            
            boolean isSAMLResponseSigned = false;
            boolean isSAMLAssertionSigned = false;

            // The config must hold every requested bit. Requesting 2 against a mask of 3 passes (2
            // & 3 = 2); against a mask of 1 it fails (2 & 1 = 0).
            if ((reqAuthBit & assignedAuthBit) != reqAuthBit) {
                throw new Exception("ads.login.common.error.invalid_saml_config_id_found");
            }

            if (samlConfigDetails.length() > 0) {

                try {

                    // Any signature present on the response or the assertion must verify against
                    // the config's PUBLIC_KEY certificate, and at least one of the two must be
                    // signed.
                    if (samlResponse.isSigned()) {
                        SAMLIDPAuthHandler.validateSignature(samlResponse, samlConfigDetails);
                        isSAMLResponseSigned = true;
                    }

                    if (assertion.isSigned()) {
                        SAMLIDPAuthHandler.validateSignature(assertion, samlConfigDetails);
                        isSAMLAssertionSigned = true;
                    }

                    if (!isSAMLResponseSigned && !isSAMLAssertionSigned) {
                        throw new Exception("ads.login.common.error.no_signature_found_assertion");
                    }
                } catch (SecurityException se) {
                    // validateSignature reports every failure as a SecurityException, which is
                    // turned here into the invalid-signature message key.
                    throw new Exception("ads.login.common.error.invalid_saml_signature");

                }

                try {
                    Conditions samlConditions = assertion.getConditions();
                
                    DateTime notBefore = samlConditions.getNotBefore();
                    DateTime notOnOrAfter = samlConditions.getNotOnOrAfter();

                    TimeZone tz = TimeZone.getDefault();

                    Date sysTime = new Date(new Date().getTime() - tz.getRawOffset()); // Converting to gmt time

                    // Current instant in UTC. Joda compares instants, so the zone does not change
                    // the NotBefore and NotOnOrAfter results.
                    DateTime sysDateTime = new DateTime(DateTimeZone.UTC);

                    Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "URL_CONFIG_ID"), urlConfigId, QueryConstants.EQUAL);

                    // The config id is looked up again by URL_CONFIG_ID to read that config's
                    // SAML_ADDITIONAL_SECONDS_TO_SERVER_TIME param.
                    Long authConfigId = (Long) DBUtil.getColumnValue("ADSIAMIDPAuthConfig", "AUTH_CONFIG_ID", crit);

                    crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigId, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "PARAM_NAME"), "SAML_ADDITIONAL_SECONDS_TO_SERVER_TIME", QueryConstants.EQUAL));

                    Object seconds = DBUtil.getColumnValue("ADSIAMIDPAuthConfigParams", "PARAM_VALUE", crit);

                    // The optional offset moves the server's clock before the time checks. It must
                    // parse as an int, and a negative value moves the clock back.
                    if (seconds != null) {
                        sysDateTime = sysDateTime.plusSeconds(Integer.parseInt(seconds.toString()));
                    }

                    // NotBefore, when present, must be strictly before the adjusted time. With
                    // NotBefore 12:00:00, server time 11:59:50 and an offset of 30, the adjusted
                    // time 12:00:20 is later, so the assertion passes; without the offset it would
                    // be rejected.
                    if (notBefore != null && !notBefore.isBefore(sysDateTime)) {
                        throw new Exception("ads.login.common.error.incorrect_saml_assertion_notbefore");
                    }

                    // NotOnOrAfter must be strictly after the adjusted time, and it is required:
                    // without it this call fails and the outer catch records the failure. With
                    // NotOnOrAfter 12:00:00 and an adjusted time of 12:00:20, the assertion is
                    // rejected.
                    if (!notOnOrAfter.isAfter(sysDateTime)) {
                        throw new Exception("ads.login.common.error.incorrect_saml_assertion_notonorafter");
                    }

                    ConditionsSpecValidator samlCondValidator = new ConditionsSpecValidator();
                    // Spec validation of the Conditions runs after the time checks, so a time
                    // failure is reported before any spec failure.
                    samlCondValidator.validate(samlConditions);

                    // The entity ID and ACS URL of this service provider both end with the SAML login path and this configuration's id
                    String spUrlSuffix = getAuthParamValue("AUTH_LOGIN_URL") + "/" + urlConfigId;
                    boolean isAudienceValid = !samlConditions.getAudienceRestrictions().isEmpty();
                    for (AudienceRestriction audienceRestriction : samlConditions.getAudienceRestrictions()) {
                        boolean isAudienceFound = false;
                        for (Audience audience : audienceRestriction.getAudiences()) {
                            isAudienceFound = isAudienceFound || (audience.getAudienceURI() != null && audience.getAudienceURI().endsWith(spUrlSuffix));
                        }
                        isAudienceValid = isAudienceValid && isAudienceFound;
                    }
                    if (!isAudienceValid) {
                        throw new Exception("ads.login.common.error.invalid_saml_audience");
                    }

                    samlSubject = assertion.getSubject();

                    SubjectSchemaValidator samlSubValidator = new SubjectSchemaValidator();
                    samlSubValidator.validate(samlSubject);
                    // Each confirmation that names a Recipient must point at this config's path;
                    // confirmations without recipient data are not checked.
                    for (SubjectConfirmation subjectConfirmation : samlSubject.getSubjectConfirmations()) {
                        SubjectConfirmationData subjectConfirmationData = subjectConfirmation.getSubjectConfirmationData();
                        if (subjectConfirmationData != null && subjectConfirmationData.getRecipient() != null && !subjectConfirmationData.getRecipient().endsWith(spUrlSuffix)) {
                            throw new Exception("ads.login.common.error.invalid_saml_subject_confirmation");
                        }
                    }

                    // Read here mainly for the format; the NameID value is read again in the
                    // finally block.
                    samlNameID = samlSubject.getNameID().getValue();
                    samlNameIDFormat = samlSubject.getNameID().getFormat();
                } catch (ValidationException ve) {
                    LOGGER.log(Level.INFO, "EXCEPTION :: " + ve.getMessage());
                    throw new Exception("ads.login.common.error.incorret_invalid_saml_subject");
                }

            }

            // Reached only when every check above passed, and the finally block builds user
            // details only in that case.
            isResponseValidated = true;

        } catch (Exception e) {
            // The exception message, normally one of the message keys above, is left for the
            // caller in statusMessage, and null is returned.
            LOGGER.log(Level.SEVERE, "EXCEPTION while validating SAML Response " + e.getMessage(), e);
            request.setAttribute("statusMessage", e.getMessage());
        } finally {
            // User details are built here once validation has succeeded. userName and SAML_SUBJECT
            // both hold the NameID, and the session index comes from the first AuthnStatement. An
            // empty NameID returns null with no statusMessage. A missing NameID or AuthnStatement
            // throws the nameid-not-found key out of the method.
            if (isResponseValidated) {
                try {
                    samlNameID = assertion.getSubject().getNameID().getValue();

                    if (!"".equals(samlNameID)) {

                        userDetails = new JSONObject();
                        userDetails.put("userName", samlNameID);
                        userDetails.put("SAML_SUBJECT", samlNameID);
                        userDetails.put("SAML_NAMEID_FORMAT", samlNameIDFormat);
                        userDetails.put("SAML_SESSION_INDEX", assertion.getAuthnStatements().get(0).getSessionIndex());
                    }

                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "EXCEPTION :: " + e.getMessage());
                    throw new Exception("ads.login.common.error.saml_subject_nameid_not_found");
                }
            }
        }

        return userDetails;
    }

    /**
     * Verifies the signature on a response, assertion or logout message with the public key of the
     * config's PUBLIC_KEY certificate. The certificate text is first shaped into PEM and the key
     * re-read as an RSA key; the signature is then checked against the SAML signature profile and
     * finally verified cryptographically. Any failure, including a missing PUBLIC_KEY, becomes a
     * SecurityException with one fixed message.
     */
    public static void validateSignature(SignableXMLObject samlObject, JSONObject samlConfigDetails) throws SecurityException {
        KeySpec publicKeySpec = null;
        BasicX509Credential credential = new BasicX509Credential();

        try {

            String pubKey = samlConfigDetails.optString("PUBLIC_KEY", null);
            // Bare base64 is wrapped in PEM markers. Text that already carries the header gets a
            // line break after it, so the header stands on its own line for the certificate
            // parser.
            if (!pubKey.contains("-----BEGIN CERTIFICATE-----")) {
                pubKey = "-----BEGIN CERTIFICATE-----" + "\n" + pubKey + "-----END CERTIFICATE-----";
            } else {
                pubKey = pubKey.replaceAll("-----BEGIN CERTIFICATE-----", "-----BEGIN CERTIFICATE-----" + "\n");
            }

            byte[] certByte = pubKey.getBytes();
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream certInputStream = new ByteArrayInputStream(certByte);
            Certificate certificate = certificateFactory.generateCertificate(certInputStream);
            publicKeySpec = new X509EncodedKeySpec(certificate.getPublicKey().getEncoded());

            // The key is decoded as RSA, so a certificate holding another key type fails here and
            // the signature is reported invalid.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
            credential.setPublicKey(publicKey);

            // The profile check rejects signatures whose structure does not fit the SAML signature
            // profile before any cryptographic verification is attempted.
            new SAMLSignatureProfileValidator().validate(samlObject.getSignature());
            SignatureValidator signatureValidator = new SignatureValidator(credential);
            signatureValidator.validate(samlObject.getSignature());

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "EXCEPTION :: " + e.getMessage());
            throw new SecurityException("SAML Signature could not be validated");
        }
    }

    /**
     * True when some config has this URL_CONFIG_ID after query escaping. A lookup failure gives
     * false rather than an exception.
     */
    public static boolean isValidUrlConfigId(String urlConfigId) throws Exception {

        try {

            urlConfigId = StrUtil.queryEscape(urlConfigId);

            Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "URL_CONFIG_ID"), urlConfigId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", crit);

            if (dO.isEmpty()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True only when the config for urlConfigId exists, has an ISSUER_URL param, and that value
     * equals issuerUrl under an exact, case-sensitive comparison. Errors give false.
     */
    public static boolean isValidIssuerUrl(String issuerUrl, String urlConfigId) throws Exception {

        try {

            Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfig", "URL_CONFIG_ID"), urlConfigId, QueryConstants.EQUAL);

            DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfig", crit);

            if (dO.isEmpty()) {
                return false;
            }

            Row row = dO.getFirstRow("ADSIAMIDPAuthConfig");
            Long authConfigId = (Long) row.get("AUTH_CONFIG_ID");

            crit = new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "PARAM_NAME"), "ISSUER_URL", QueryConstants.EQUAL));

            dO = CommonUtil.getPersistence().get("ADSIAMIDPAuthConfigParams", crit);
            if (dO.isEmpty()) {
                return false;
            }

            Row r = dO.getFirstRow("ADSIAMIDPAuthConfigParams");
            String idpIssuerUrl = (String) r.get("PARAM_VALUE");
            if (!idpIssuerUrl.equals(issuerUrl)) {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true or throws. The certificate text is shaped into PEM as in validateSignature,
     * parsed as X.509 and checked against the current time.
     */
    public static boolean isValidCertificate(String publicKey) throws Exception {

        boolean isValid = true;
        try {

            // Only text carrying both markers is kept as PEM; anything else, including text with
            // just one marker, is wrapped in a new pair.
            if (publicKey.contains("-----BEGIN CERTIFICATE-----") && publicKey.contains("-----END CERTIFICATE-----")) {
                publicKey = publicKey.replaceAll("-----BEGIN CERTIFICATE-----", "-----BEGIN CERTIFICATE-----" + "\n");
            } else {
                publicKey = "-----BEGIN CERTIFICATE-----" + "\n" + publicKey + "-----END CERTIFICATE-----";
            }

            byte[] certByte = publicKey.getBytes();
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream certInputStream = new ByteArrayInputStream(certByte);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            Certificate c = cf.generateCertificate(certInputStream);

            // The expired and not-yet-valid messages thrown here are caught by the outer generic
            // handler below. They therefore reach only the log, and the caller receives the
            // generic invalid-certificate message.
            try {
                ((X509Certificate) c).checkValidity();
            } catch (CertificateExpiredException ce) {
                throw new Exception("Certificate Expired Exception");
            } catch (CertificateNotYetValidException ce) {
                throw new Exception("Ceritificate Not Yet Valid Exception");
            }

        } catch (CertificateEncodingException ce) {
            // Encoding and parsing errors keep their own messages; every other failure, including
            // a null publicKey, becomes the generic one.
            throw new Exception("Certificate Encoding Exception");
        } catch (CertificateParsingException ce) {
            throw new Exception("Certificate Parsing Exception");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage());
            throw new Exception("Invalid Ceritificate");
        }

        return isValid;
    }

    /**
     * Picks the login flow from the RelayState parameter. The result is "SAML_LOGIN" when the
     * relay state contains samlLogin, "FACTOR_AUTHENTICATION" when it contains factorAuth, and
     * null when it contains neither, when the relay URL fails the check below, or on any error.
     * Without a RelayState, samlLogin is assumed.
     */
    public static String getAuthFlow(HttpServletRequest request, String urlConfigId) throws Exception {

        try {

            Boolean isValidUrl = true;
            Boolean isRelayStateMand = false;
            Boolean isPortValid = false;

            String relayState = request.getParameter("RelayState");
            String accessUrl = "";
            if (relayState == null || "".equals(relayState)) {
                relayState = "samlLogin";
            }

            JSONObject samlConfigParams = getSAMLConfigDetails(urlConfigId);

            if (samlConfigParams.has("IS_RELAY_STATE_MAND")) {
                isRelayStateMand = Boolean.parseBoolean(samlConfigParams.optString("IS_RELAY_STATE_MAND", null));
            }

            // A relay state that was given, or any relay state when the config sets
            // IS_RELAY_STATE_MAND, must point at the product's access URL. When it is mandatory
            // but missing, the placeholder samlLogin parses as a URI without a scheme, so the
            // scheme comparison fails and null is returned.
            if (!relayState.equals("samlLogin") || isRelayStateMand) {

                if (!relayState.equals("samlLogin")) {
                    relayState = SSOSAMLHandler.decode(relayState);
                }

                URI actualUri = new URI(relayState);
                
                // Without SAML_AUTH_CLASS the access URL stays empty and its URI has no scheme.
                // The comparison below then throws, and the outer catch returns null.
                if (samlConfigParams.has("SAML_AUTH_CLASS")) {
                    SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(samlConfigParams.optString("SAML_AUTH_CLASS", null));
                    accessUrl = samlAuthClass.getProductAccessUrl();
                }

                URI accessUri = new URI(accessUrl);

                String samlrequestProtocol = accessUri.getScheme();
                int samlRequestPort = Integer.valueOf(accessUri.getPort());

                if (actualUri.getPort() == -1 && (samlRequestPort == 80 || samlRequestPort == 443)) {
                    isPortValid = true;
                }

                // Scheme and host are compared case-insensitively, and paths are not compared.
                isValidUrl = (samlrequestProtocol.equalsIgnoreCase(actualUri.getScheme())) && accessUri.getHost().equalsIgnoreCase(actualUri.getHost()) && (samlRequestPort == actualUri.getPort() || isPortValid);
            }

            if (!isValidUrl) {
                return null;
            }

            // samlLogin is tested first, so a relay state containing both words counts as login.
            if (relayState.contains("samlLogin")) {
                return "SAML_LOGIN";
            } else if (relayState.contains("factorAuth")) {
                return "FACTOR_AUTHENTICATION";
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage());
            return null;
        }

        return null;
    }

    /**
     * Checks the IdP's answer to a logout request sent earlier, against the config named by
     * URL_CONFIG_ID: schema, Success status, a config that includes LOGIN_AUTH, and the signature
     * if there is one. An unsigned response is accepted. Any failure is printed and gives false.
     */
    public static boolean isValidSAMLLogoutResponse(HttpServletRequest request) throws Exception {

        LogoutResponse logoutResponse = null;

        Status status = null;
        StatusCode statusCode = null;

        String urlConfigId = (String) request.getAttribute("URL_CONFIG_ID");

        try {

            DefaultBootstrap.bootstrap();

            logoutResponse = (LogoutResponse) SAMLIDPAuthHandler.getXMLObject(request.getParameter("SAMLResponse"));

            String reqId = logoutResponse.getInResponseTo();
            // The pending logout id is removed right after parsing, before any check. Even a
            // response that then fails validation therefore stops the logout timer thread from
            // invalidating the session.
            deleteSAMLLogoutRequestId(reqId);

            try {

                LogoutResponseSchemaValidator samlResponseValidator = new LogoutResponseSchemaValidator();
                samlResponseValidator.validate(logoutResponse);

                status = logoutResponse.getStatus();

                StatusSchemaValidator statusValidator = new StatusSchemaValidator();
                statusValidator.validate(status);

                statusCode = status.getStatusCode();
                String statusMessage = statusCode.getValue();

                if (!SAML2_STATUSCODE_SUCCESS.equals(statusMessage)) {
                    throw new Exception("ads.login.common.error.saml_response_status_not_success");
                }

            } catch (ValidationException ve) {
                ve.printStackTrace();
                throw new Exception("ads.login.common.error.unable_to_validate_saml_logout_response");
            }

            JSONObject samlConfig = getSAMLConfigDetails(urlConfigId);

            long reqModeBit = getAuthModeBitVsName("LOGIN_AUTH");
            long assignedAuthBit = samlConfig.getLong("AUTH_MODE_BIT");

            // Logout is honoured only for configs whose mask includes LOGIN_AUTH (bit 1).
            if ((reqModeBit & assignedAuthBit) != reqModeBit) {
                throw new Exception("ads.login.common.error.invalid_saml_config_id_found");
            }

            try {

                if (logoutResponse.isSigned()) {
                    SAMLIDPAuthHandler.validateSignature(logoutResponse, samlConfig);
                }
                return true;
            } catch (SecurityException se) {
                throw new Exception("ads.login.common.error.invalid_saml_signature");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Checks an IdP-initiated logout request: a known URL_CONFIG_ID, the schema, a config that
     * includes LOGIN_AUTH, the signature if present, and a NameID equal to the session's
     * SAML_SUBJECT. An unsigned request is accepted. Any failure is printed and gives false.
     */
    public static boolean isValidSAMLLogoutRequest(HttpServletRequest request) throws Exception {

        LogoutRequest logoutRequest = null;
        String urlConfigId = (String) request.getAttribute("URL_CONFIG_ID");

        try {

            if (!SAMLIDPAuthHandler.isValidUrlConfigId(urlConfigId)) {
                return false;
            }

            DefaultBootstrap.bootstrap();

            logoutRequest = (LogoutRequest) SAMLIDPAuthHandler.getXMLObject(request.getParameter("SAMLRequest"));

            try {

                LogoutRequestSchemaValidator samlLogoutReqValidator = new LogoutRequestSchemaValidator();
                samlLogoutReqValidator.validate(logoutRequest);

            } catch (ValidationException ve) {
                ve.printStackTrace();
                throw new Exception("ads.login.common.error.unable_to_validate_saml_logout_request");
            }

            JSONObject samlConfig = getSAMLConfigDetails(urlConfigId);

            String reqId = logoutRequest.getID();
            // The request id is set on the request before the remaining checks, so it is there
            // even when a later check fails. getIDPLogoutDetails reads it to answer the request.
            request.setAttribute("SAML_LOGOUT_REQUEST_ID", reqId);
            long reqModeBit = getAuthModeBitVsName("LOGIN_AUTH");
            long assignedAuthBit = samlConfig.getLong("AUTH_MODE_BIT");

            if ((reqModeBit & assignedAuthBit) != reqModeBit) {
                throw new Exception("ads.login.common.error.invalid_saml_config_id_found");
            }

            try {

                if (logoutRequest.isSigned()) {
                    SAMLIDPAuthHandler.validateSignature(logoutRequest, samlConfig);
                }
            } catch (SecurityException se) {
                throw new Exception("ads.login.common.error.invalid_saml_signature");
            }

            String samlSubjectSess = (String) request.getSession().getAttribute("SAML_SUBJECT");
            String samlSubject = logoutRequest.getNameID().getValue();

            // A session without SAML_SUBJECT, or a request for another subject, is refused, and
            // the comparison is exact.
            if (samlSubjectSess == null || samlSubject == null || !samlSubject.equals(samlSubjectSess)) {
                return false;
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Records a logout request id that is waiting for the IdP's response; the authenticator column
     * is always SAML_AUTHENTICATOR. Failures are printed, not thrown, despite the throws clause.
     */
    public static void addSAMLLogoutRequestId(String requestId) throws Exception {
        try {

            DataObject dO = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSIAMIDPSAMLLogoutReqEntries");

            row.set("REQUEST_ID", requestId);
            row.set("IDP_AUTHENTICATOR", "SAML_AUTHENTICATOR");

            dO.addRow(row);
            CommonUtil.getPersistence().add(dO);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the pending entry for this id. A null id passes a null criteria to the delete call.
     */
    public static void deleteSAMLLogoutRequestId(String requestId) throws Exception {

        try {
            Criteria crit = null;
            if (requestId != null) {
                crit = new Criteria(Column.getColumn("ADSIAMIDPSAMLLogoutReqEntries", "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            }

            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while the id is still pending; errors give false.
     */
    public static boolean isSAMLLogoutRequestExists(String requestId) {

        try {

            Criteria crit = new Criteria(Column.getColumn("ADSIAMIDPSAMLLogoutReqEntries", "REQUEST_ID"), requestId, QueryConstants.EQUAL);

            DataObject dO = CommonUtil.getPersistence().get("ADSIAMIDPSAMLLogoutReqEntries", crit);
            if (dO.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Each call starts a new thread that waits and then ends the session if the logout id is still
     * pending. This is an instance method because the timer class is an inner class and needs an
     * enclosing instance.
     */
    public void startThread(String requestId, HttpSession session) {
        try {
            SAMLIDPLogoutThread logoutThread = new SAMLIDPLogoutThread(requestId, session);
            Thread t = new Thread(logoutThread);
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the id and the session for one pending logout, and keeps the session reference for the
     * whole wait.
     */
    public class SAMLIDPLogoutThread implements Runnable {

        String requestId;
        HttpSession session;

        public SAMLIDPLogoutThread(String requestId, HttpSession session) {
            this.requestId = requestId;
            this.session = session;
        }

        @Override
        public void run() {
            clockTimer();
        }

        public void clockTimer() {
            try {
                // Waits 60 seconds (60000 ms) for the IdP's logout response.
                // isValidSAMLLogoutResponse deletes the id when the response arrives, in which
                // case nothing happens here. An interrupt ends the wait without invalidating the
                // session.
                Thread.sleep(60000);
                if (SAMLIDPAuthHandler.isSAMLLogoutRequestExists(this.requestId)) {
                    // If the session is already invalid, invalidate throws IllegalStateException,
                    // which is printed and leaves the id entry in place.
                    this.session.invalidate();
                    SAMLIDPAuthHandler.deleteSAMLLogoutRequestId(this.requestId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delegates logout to the config's SAML_AUTH_CLASS implementation. A config without it, an
     * unknown id or a failure leads to nothing beyond printing.
     */
    public static void doLogout(String urlConfigId, HttpServletRequest request, HttpServletResponse response) {

        try {

            JSONObject samlConfigParams = getSAMLConfigDetails(urlConfigId);

            if (samlConfigParams.has("SAML_AUTH_CLASS")) {

                SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(samlConfigParams.optString("SAML_AUTH_CLASS", null));
                samlAuthClass.logout(request, response);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes SP metadata for one config as an sp_metadata.xml attachment. The entity id and the
     * ACS URL are the same address as in getIDPLoginUrl, and the logout URL uses AUTH_LOGOUT_URL
     * with the same id.
     */
    public static void downloadSPMetadata(String urlConfigId, String accessUrl, HttpServletResponse response) throws Exception {

        InputStream in = null;
        ServletOutputStream outStream = response.getOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(outStream);

        try {

            String samlLoginPath = getAuthParamValue("AUTH_LOGIN_URL");
            String samlLogoutPath = getAuthParamValue("AUTH_LOGOUT_URL");

            JSONObject spMetadata = new JSONObject();
            spMetadata.put("ENTITY_ID", accessUrl + samlLoginPath + "/" + urlConfigId);
            spMetadata.put("LOGOUT_URL", accessUrl + samlLogoutPath + "/" + urlConfigId);
            spMetadata.put("ACS_URL", accessUrl + samlLoginPath + "/" + urlConfigId);
            spMetadata.put("SUPPORTED_KEYINFO", "true");

            String metaDataStr = SAMLAuthnRequestBuilder.generateSPMetaData(spMetadata);

            response.setContentType("application/octet-stream");
            response.setContentLength(metaDataStr.length());
            response.setHeader("Content-Disposition", "attachment;filename=\"" + "sp_metadata.xml" + "\"");

            in = new ByteArrayInputStream(metaDataStr.getBytes());

            byte[] sendData = new byte[metaDataStr.length()];
            in.read(sendData);
            bos.write(sendData, 0, sendData.length);

            bos.flush();
            response.flushBuffer();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (bos != null) {
                bos.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Sends the SP signing certificate PEM from server.home/conf as an attachment: rsacert256.pem
     * when shaMethod is "SHA256", and rsacert.pem otherwise. The download name is the
     * certificate's CN, or the product tag name when CN is missing, followed by cert.pem.
     */
    public static void downloadSPX509Cert(String shaMethod, HttpServletResponse response) throws Exception {

        FileInputStream in = null;
        ServletOutputStream outStream = response.getOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(outStream);
        try {

            ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            JSONObject certDetails = dataProvider.getSAMLCertConfigDetails();

            String productHome = System.getProperty("server.home");
            String filePath = productHome + File.separator + "conf" + File.separator + "rsacert.pem";
            if ("SHA256".equals(shaMethod)) {
                filePath = productHome + File.separator + "conf" + File.separator + "rsacert256.pem";
            }

            File file = new File(filePath);
            // A missing file triggers certificate generation. File.length below queries the file
            // system again, so it sees the file if the generation created it.
            if (!file.exists()) {
                SSOSAMLHandler.generateSAMLCertificates();
            }

            response.setContentType("application/octet-stream");
            response.setContentLength((int) file.length());
            response.setHeader("Content-Disposition", "attachment;filename=\"" + certDetails.optString("CN", CommonUtil.getProductTagName()) + "cert.pem" + "\"");

            in = new FileInputStream(file);

            byte[] sendData = new byte[(int) file.length()];
            in.read(sendData);
            bos.write(sendData, 0, sendData.length);

            bos.flush();
            response.flushBuffer();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            outStream.close();
            bos.close();
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Records in the SAML_AUTHENTICATION feature audit whether SAML is enabled, plus the IdP name
     * when one is given; failures are only logged.
     */
    public static void addMETrackEntry(String idpName) {

        JSONObject samlData = new JSONObject();
        try {

            samlData.put("IS_ENABLED", isSAMLEnabled());

            if (idpName != null) {
                samlData.put("IDP_NAME", idpName);
            }

            FeatureUtil.addFeatureAudit("SAML_AUTHENTICATION", samlData);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "unable to fetch add METrack details for saml " + e.getMessage());
        }
    }

    public static JSONObject getMETrackDetails() {
        // Returns the audit data that addMETrackEntry records.
        return FeatureUtil.getFeatureAudit("SAML_AUTHENTICATION");
    }

    /**
     * Decodes the SAML parameter with SSOSAMLHandler.decode, parses it as XML and unmarshals it
     * into an OpenSAML object. Returns null on any failure, including input that contains a
     * DOCTYPE, so callers must expect null. OpenSAML must already be bootstrapped.
     */
    public static Object getXMLObject(String samlXMLStr) {
        try {

            String samlResponseStr = SSOSAMLHandler.decode(samlXMLStr);
            InputSource inputSource = new InputSource(new StringReader(samlResponseStr));

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Disallow DTDs and external entities
						String FEATURE = null;
			FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
			dbf.setFeature(FEATURE, true);
			FEATURE = "http://xml.org/sax/features/external-general-entities";
			dbf.setFeature(FEATURE, false);
			FEATURE = "http://xml.org/sax/features/external-parameter-entities";
			dbf.setFeature(FEATURE, false);
			FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
			dbf.setFeature(FEATURE, false);
			dbf.setXIncludeAware(false);
							dbf.setExpandEntityReferences(false);
						// Namespace awareness is needed because OpenSAML picks the unmarshaller by
						// the element's namespace-qualified name.
						dbf.setNamespaceAware(true);

            DocumentBuilder builder = dbf.newDocumentBuilder();
            Element element = builder.parse(inputSource).getDocumentElement();
            // An element with no registered unmarshaller gives a null unmarshaller; the resulting
            // exception is caught and null is returned.
            return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to process SAML request", e);
            return null;
        }

    }
    
    /**
     * Returns the value of the first param row with this name across all configs, read through the
     * cached persistence. Gives null when there is none or on error.
     */
    public static String getAuthConfigParamValue(String paramKey){
        try{
            Column col = Column.getColumn("ADSIAMIDPAuthConfigParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSIAMIDPAuthConfigParams", criteria);
            
            if(dataObject == null || dataObject.isEmpty())
                return null;
            
            Row r = dataObject.getFirstRow("ADSIAMIDPAuthConfigParams");
            String paramValue = (String) r.get("PARAM_VALUE");
            
            return paramValue;
        }catch(Exception ex){
            LOGGER.log(Level.WARNING, "Caught exception while retrieving Parameter:"+paramKey+" from DB.",ex);
        }
        return null;
    }

    /**
     * Removes the SAML response fingerprints (ADSIAMIDPSAMLResponseCache) whose expiry has passed;
     * unexpired ones stay for the replay check.
     */
    public static void clearConsumedSAMLAssertion() {
        try {
            // Deletes in one query, comparing EXPIRY_TIME with the current time in epoch
            // milliseconds, so values in this table must be stored in that unit.
            com.adventnet.ds.query.DeleteQuery deleteQuery = new com.adventnet.ds.query.DeleteQueryImpl("ADSIAMIDPSAMLResponseCache");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSIAMIDPSAMLResponseCache", "EXPIRY_TIME"), System.currentTimeMillis(), 7));
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while clearing expired SAML cache entries: " + e.getMessage(), e);
        }
    }

	/**
	 * This method is used to get the parameter value based on the given paramKey.
	 * @param paramKey
	 * @param authConfigID
	 * @return null or paramValue
	 */
	public static String getAuthConfigParamValue(String paramKey, Long authConfigID) {
		try {
			Column col = Column.getColumn("ADSIAMIDPAuthConfigParams", "PARAM_NAME");
			Criteria criteria =  new Criteria(col, paramKey, 0);
			// When authConfigID is given, the name must match within that config only.
			if(authConfigID != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSIAMIDPAuthConfigParams", "AUTH_CONFIG_ID"), authConfigID, 0));
			}
			// This read goes through the cached persistence, so it may not yet reflect a save made
			// moments earlier. Without authConfigID, the first config having this param wins.
			DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSIAMIDPAuthConfigParams",criteria);
			if(dataObject == null || dataObject.isEmpty()) {
				return null;
			} else {
				Row r = dataObject.getFirstRow("ADSIAMIDPAuthConfigParams");
				String paramValue = (String) r.get("PARAM_VALUE");
				return paramValue;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING,"Caught exception while retrieving Parameter:"+ paramKey +" from DB.", ex);
			return null;
		}
	}

	/**
	 * This method is used to download the self signed certificate for encryption.
	 * @param response
	 * @throws Exception
	 */
	public static void downloadEncSelfSignedCert(HttpServletResponse response) throws Exception {
		FileInputStream in = null;
		ServletOutputStream outStream = response.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(outStream);
		try
		{
			String productHome = System.getProperty("server.home");
			// The file lives at a fixed path under server.home, taken from SSOSAMLConstants.
			String filePath =  productHome + File.separator + com.calvodex.ads.fw.iamapps.handler.sso.SSOSAMLConstants.SP_SAML_ENC_PUB_PEM;

			File file = new File(filePath);
			// Certificates are generated only when missing. The File object is re-created after a
			// successful generation.
			if (!file.exists()) {
				boolean isGenerated = SAMLIDPUtil.generateSPEncCertificate();
				if (isGenerated) {
					file = new File(filePath);
				}
			}

			// If generation failed, the file is still missing: length() gives 0 and opening it
			// throws FileNotFoundException, which is only logged. The client then gets the
			// attachment headers with no content.
			response.setContentType("application/octet-stream");
			response.setContentLength((int) file.length());
			response.setHeader("Content-Disposition", "attachment;filename=\"PublicEncryptionCert.pem\"");
			in = new FileInputStream(file);

			byte[] sendData = new byte[(int) file.length()];
			in.read(sendData);
			bos.write(sendData, 0, sendData.length);

			bos.flush();
			response.flushBuffer();
		}
		catch(FileNotFoundException e)
		{
			LOGGER.log(Level.SEVERE, "Error while downloading encryption certificate :: "+e.getMessage(),e);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error while downloading encryption certificate :: "+e.getMessage(),e);
		}
		finally
		{
			outStream.close();
			bos.close();
			if(in != null)
			{
				in.close();
			}
		}
	}

	/**
	 * This method regenerates the SAML SP Certificate.
	 * @param request
	 * @param response
	 */
	public static void regenerateSAMLSPCert(HttpServletRequest request, HttpServletResponse response) {
		JSONObject statusJSON = new JSONObject();
		try {
			// Without CERT_TYPE, only the signing certificate is regenerated. Both types can be
			// given comma-separated, and unknown types are ignored.
			String certTypes = !StrUtil.isEmpty(request.getParameter("CERT_TYPE")) ? request.getParameter("CERT_TYPE") : "SIGNING";
			String certTypeList[] = certTypes.split(",");
			for (String certType : certTypeList) {
				if ("SIGNING".equalsIgnoreCase(certType)) {
					SAMLIDPUtil.generateNewCertificate();
					JSONObject signingCertDetails = new JSONObject();
					// The details are read after regeneration, so the reply describes the new
					// certificate.
					SAMLIDPUtil.getDefaultCertificateDetails(signingCertDetails, "SIGNING");
					statusJSON.put("SIGNING_CERTIFICATE", signingCertDetails);
				} else if ("ENCRYPTION".equalsIgnoreCase(certType)) {
					SAMLIDPUtil.generateNewSPEncCertificate();
					JSONObject encryptionCertDetails = new JSONObject();
					SAMLIDPUtil.getDefaultCertificateDetails(encryptionCertDetails, "ENCRYPTION");
					statusJSON.put("ENCRYPTION_CERTIFICATE", encryptionCertDetails);
				}
			}
			// Success is reported only after every requested type has been regenerated. Any
			// exception switches the result to eSTATUS.
			statusJSON.put("sSTATUS", "ads.iamapps.alert.regen_success");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,":: Exception in regenerateSAMLSPCert :: "+e.getMessage(), e);
			statusJSON.put("eSTATUS", "ads.iamapps.alert.regen_failed");
		}
		// The reply is written in every case. After a failure it may hold eSTATUS alongside the
		// details of types regenerated before the failure.
		CommonUtil.setResponseJSON(response, statusJSON.toString());
	}

	/**
	 * This method changes the status of the scheduler
	 * @param status
	 */
	public static void changeSamlRespCacheSchedulerStatus(String status)
	{
		try
		{
			// The schedule is found by its name, and its status is then set through the on-premise
			// scheduler utility; failures are only logged.
			long schedulerId = com.calvodex.ads.fw.util.SchedulerUtil.getScheduleID("SAML_RESPONSE_CACHE_CLEAR_SCHEDULE");
			com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.changeStatus(schedulerId, status);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while enabling SAML Response Cache Schedule: " + e.getMessage(), e);
		}
	}
}

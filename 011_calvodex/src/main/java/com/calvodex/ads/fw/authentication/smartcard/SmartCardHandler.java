/*
 * Handles smart-card logon. Each issuing-CA certificate is stored as a configuration in
 * ADSSmartCardDetails, with its linked domains in ADSSmartCardVsDomain, while the certificate file
 * sits in a backup directory and in the server trust store. Adding goes through addNewSmartCard,
 * which checks SSL and the domains, parses and date-checks the certificate, reuses or writes the
 * file and trust-store alias, rejects duplicates through isConfigAlreadyPresent and then inserts
 * the rows. Logon goes through authorizeUsingCertificates, which walks the enabled configurations,
 * pulls a mapping value from the client certificate, finds the user in each linked domain,
 * compares certificates and can check revocation. All methods share three static values: a restart
 * flag, the client-auth value read at class load and the backup directory name. Further methods
 * forward add, update, delete and enable requests to integrated products over the REST layer and
 * keep per-product usage counters.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.security.auth.x500.X500Principal;
import javax.security.cert.X509Certificate;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts.upload.FormFile;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartCardHandler implements SmartCardConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Set when the client-auth value changes from what it was at class load, and cleared again
     * when it returns to that value. While it is true, authorizeUsingCertificates refuses every
     * logon and addNewSmartCard reports that a restart is needed.
     */
    private static Boolean isRestartRequired = Boolean.FALSE;
    /**
     * Client-auth value captured once at class load. updateClientAuth compares new values with it
     * to decide whether the running server already matches the stored setting.
     */
    private static String initialClientAuthVal = null;
    /**
     * Directory name under the server.dir system property that holds uploaded CA files. It
     * defaults to "Backup" when the product parameter is absent, and every file path in this class
     * is built from it.
     */
    private static String certificateBackupLocation = null;

    static {

        // Applies a pending SMART_CARD_STATUS product parameter once, at class load, before any
        // method can query the feature flag.
        checkFeatureStatus();
        initialClientAuthVal = SSLHandler.getClientAuthValue();
        // Stores the location of the certificates used for SmartCard Authentication.
        certificateBackupLocation = CommonUtil.getProductParamValue("SMARTCARD_CERTIFICATE_BACKUP_LOCATION");
        certificateBackupLocation = certificateBackupLocation != null ? certificateBackupLocation : "Backup";
    }

    public static Boolean getIsRestartRequired() {
        return isRestartRequired;
    }

    public static void setIsRestartRequired(Boolean restartFlag) {
        isRestartRequired = restartFlag;
    } 

    /**
     * True only when the SMARTCARD_AUTHENTICATION feature flag is on and at least one enabled
     * configuration still has a linked domain. The second check is skipped when the flag is off,
     * and any exception yields false.
     */
    public static boolean isSmartCardEnabled() {

        boolean result = Boolean.FALSE;
        try {

            result = FeatureUtil.getProductFeatureStatus("SMARTCARD_AUTHENTICATION");
            if (result) {

                result = isAnySmartCardConfigEnabled();
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);
        }
        return result;
    }

    /**
     * Relies on getEnabledSmartCardList, so a config with IS_ENABLED true but no linked domain
     * rows is left out and does not count.
     */
    public static boolean isAnySmartCardConfigEnabled() {

        boolean result = Boolean.FALSE;
        try {

            ArrayList<Hashtable> enabledSmartCardList = getEnabledSmartCardList();
            if (enabledSmartCardList.size() > 0) {

                result = Boolean.TRUE;

            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);
        }
        return result;
    }

//    Enables or Disables SmartCard Authentication
    public static boolean enableDisableSmarCard(Boolean isEnabled) {

        // Sets the feature flag first, then passes the SSL client-auth value "want" on enable or
        // "false" on disable to updateClientAuth, which decides whether a restart is pending.
        // updateClientAuth catches its own errors, so false comes back only when writing the flag
        // throws.
        boolean result = Boolean.TRUE;
        try {

            FeatureUtil.setProductFeatureStatus("SMARTCARD_AUTHENTICATION", isEnabled);
            if (isEnabled) {

                updateClientAuth("want");
            } else {

                updateClientAuth("false");
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);
            result = Boolean.FALSE;
        }
        return result;
    }

//    Enables or Disables SmartCard Configuration
    public static boolean enableDisableSmartCardConfig(Long smartCardId, Boolean isEnabled) {

        // Updates the row with this id. An unknown id leaves the database unchanged and still
        // returns true. Only IS_ENABLED changes, so the linked domains and the trust store are
        // untouched.
        boolean result = Boolean.TRUE;
        try {

            Criteria configCri = new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), smartCardId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", configCri);
            if (!dataObj.isEmpty()) {

                Row row = dataObj.getRow("ADSSmartCardDetails");
                row.set("IS_ENABLED", isEnabled);
                dataObj.updateRow(row);
                CommonUtil.getPersistence().update(dataObj);
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);
            result = Boolean.FALSE;
        }
        return result;
    }

//    Enables or Disables SmartCard Configuration
    public static boolean enableDisableSmartCardConfig(Boolean isEnabled) {

        // Loads ADSSmartCardDetails with a null criterion, writes IS_ENABLED through
        // DataObject.set and saves the result. disableSmartCard calls this with false once the
        // feature has been turned off.
        boolean result = Boolean.TRUE;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSSmartCardDetails", (Criteria) null);
            dataObject.set("ADSSmartCardDetails", "IS_ENABLED", isEnabled);
            CommonUtil.getPersistence().update(dataObject);

        } catch (Exception e) {

            logger.log(Level.SEVERE, "Error in disableAll SmartCard", e);
            result = Boolean.FALSE;
        }
        return result;
    }

    public static void updateClientAuth(String newClientAuthVal) {

        try {

            // The new value is written only when it differs, ignoring case, from the current one,
            // and a restart is then marked as needed. The second check clears the flag whenever
            // the new value equals the one seen at class load. Example: loaded with "false",
            // enabling writes "want" and sets the flag; disabling writes "false", sets the flag
            // and then clears it.
            String clientAuthValue = SSLHandler.getClientAuthValue();
            if (!clientAuthValue.equalsIgnoreCase(newClientAuthVal)) {

                SSLHandler.setClientAuthValue(newClientAuthVal);
                setIsRestartRequired(Boolean.TRUE);
            }
            if (newClientAuthVal.equalsIgnoreCase(initialClientAuthVal)) {

                setIsRestartRequired(Boolean.FALSE);
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, " ", e);

        }
    }

    public static Long getTotalSmartCardCount() {

        try {
            // Counts distinct SMARTCARD_ID values in the link table. A config linked to three
            // domains counts once, a config with no link rows is not counted, and a failed query
            // gives 0.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSSmartCardVsDomain"));
            query.addSelectColumn(Column.getColumn("ADSSmartCardVsDomain", "SMARTCARD_ID"));
            query.setDistinct(true);
            return DBUtil.getCount(query);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in getTotalSmartCardCount", e);

        }
        return 0L;
    }

    public static ArrayList<Hashtable> getSmartCardList() {

        // Reads both tables into one DataObject and builds one Properties entry for each config
        // with at least one linked domain that the logged-in user may see, since getLinkedDomain
        // filters by allowed domains. Properties extends Hashtable, which rejects null values, so
        // the OCSP pair is added only when both columns are set. A null in any other copied column
        // throws, and the catch returns the entries gathered so far.
        ArrayList<Hashtable> smartCardList = new ArrayList<>();
        try {

            ArrayList<String> tableList = new ArrayList<>();
            tableList.add("ADSSmartCardDetails");
            tableList.add("ADSSmartCardVsDomain");
            DataObject dataObj = CommonUtil.getPersistence().get(tableList, (Criteria) null);
            Iterator iterator = dataObj.getRows("ADSSmartCardDetails");
            while (iterator.hasNext()) {

                Row r = (Row) iterator.next();
                Properties prop = new Properties();
                Long smartCardId = (Long) r.get("SMARTCARD_ID");
                JSONArray linkedDomains = getLinkedDomain(smartCardId, dataObj);
                if (linkedDomains.length() != 0) {

                    prop.put("SMARTCARD_ID", smartCardId);
                    prop.put("CERTIFICATE_NAME", (String) r.get("CERTIFICATE_NAME"));
                    prop.put("CA_DN", (String) r.get("CA_DN"));
                    // EXPIRES_ON is stored as epoch milliseconds and turned into a Date for the
                    // caller.
                    prop.put("EXPIRES_ON", new Date((Long) r.get("EXPIRES_ON")));
                    prop.put("CRETIFICATE_MAPPING_ATTRIBUTE", (String) r.get("CRETIFICATE_MAPPING_ATTRIBUTE"));
                    prop.put("AD_MAPPING_ATTRIBUTE", (String) r.get("AD_MAPPING_ATTRIBUTE"));
                    if (r.get("OCSP_SERVER_NAME") != null && r.get("OCSP_SERVER_PORT") != null) {

                        prop.put("OCSP_SERVER_NAME", (String) r.get("OCSP_SERVER_NAME"));
                        prop.put("OCSP_SERVER_PORT", (Integer) r.get("OCSP_SERVER_PORT"));
                    }
                    prop.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                    prop.put("LINKED_DOMAINS", linkedDomains);
                    smartCardList.add(prop);
                }
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, " ", e);
        }
        return smartCardList;
    }
    

    public static ArrayList<Hashtable> getEnabledSmartCardList() {

        // Same shape as getSmartCardList but limited to rows with IS_ENABLED true. Linked domains
        // are not filtered by the current login's allowed domains, so the logon path tries every
        // domain a config is linked to.
        ArrayList<Hashtable> smartCardList = new ArrayList<>();
        try {

            ArrayList<String> tableList = new ArrayList<>();
            tableList.add("ADSSmartCardDetails");
            tableList.add("ADSSmartCardVsDomain");
            Criteria enabledCriteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "IS_ENABLED"), Boolean.TRUE, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(tableList, enabledCriteria);
            Iterator iterator = dataObj.getRows("ADSSmartCardDetails");
            while (iterator.hasNext()) {

                Row r = (Row) iterator.next();
                Properties prop = new Properties();
                Long smartCardId = (Long) r.get("SMARTCARD_ID");
                JSONArray linkedDomains = getLinkedDomain(smartCardId, dataObj, false);
                if (linkedDomains.length() != 0) {

                    prop.put("SMARTCARD_ID", smartCardId);
                    prop.put("CERTIFICATE_NAME", (String) r.get("CERTIFICATE_NAME"));
                    prop.put("CA_DN", (String) r.get("CA_DN"));
                    prop.put("EXPIRES_ON", new Date((Long) r.get("EXPIRES_ON")));
                    prop.put("CRETIFICATE_MAPPING_ATTRIBUTE", (String) r.get("CRETIFICATE_MAPPING_ATTRIBUTE"));
                    prop.put("AD_MAPPING_ATTRIBUTE", (String) r.get("AD_MAPPING_ATTRIBUTE"));
                    if (r.get("OCSP_SERVER_NAME") != null && r.get("OCSP_SERVER_PORT") != null) {

                        prop.put("OCSP_SERVER_NAME", (String) r.get("OCSP_SERVER_NAME"));
                        prop.put("OCSP_SERVER_PORT", (Integer) r.get("OCSP_SERVER_PORT"));
                    }
                    prop.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                    prop.put("LINKED_DOMAINS", linkedDomains);
                    smartCardList.add(prop);
                }
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, " ", e);
        }
        return smartCardList;
    }

    public static JSONArray getSmartCardDetails(JSONObject queryParams) {

        // Runs two queries. The first reads config rows sorted by SMARTCARD_ID, optionally
        // narrowed by SEARCH_CERTIFICATE. The second reads link rows restricted to the login's
        // allowed domains, plus the optional SEARCH_LINKED_DOMAINS text. A config appears only if
        // one of its link rows survived, so a domain search also hides configs whose domains do
        // not match it.
        JSONArray smartCardList = new JSONArray();
        Criteria certNameCriteria = null;
        try {

            SelectQuery smartCardQuery = new SelectQueryImpl(Table.getTable("ADSSmartCardDetails"));
            smartCardQuery.addSelectColumn(Column.getColumn("ADSSmartCardDetails", "*"));
            smartCardQuery.addSortColumn(new SortColumn(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), true));

            // An empty search string is treated like an absent one, so no criterion on
            // CERTIFICATE_NAME is added.
            if (queryParams.has("SEARCH_CERTIFICATE") && !queryParams.optString("SEARCH_CERTIFICATE").isEmpty()) {

                certNameCriteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_NAME"), queryParams.optString("SEARCH_CERTIFICATE", null), 12, false);
            }

            // Link rows are always restricted to the domains this login may see. The array from
            // getAllowedDomainList becomes the criterion value.
            ArrayList<String> allowedDomainList = ADSDomainHandler.getAllowedDomainList(UserHandler.getLoginId());
            Criteria linkedDomainCriteria = new Criteria(Column.getColumn("ADSSmartCardVsDomain", "DOMAIN_DNS_NAME"), allowedDomainList.toArray(), 8);

            if (queryParams.has("SEARCH_LINKED_DOMAINS") && !queryParams.optString("SEARCH_LINKED_DOMAINS").isEmpty()) {

                linkedDomainCriteria = linkedDomainCriteria.and(new Criteria(Column.getColumn("ADSSmartCardVsDomain", "DOMAIN_DNS_NAME"), queryParams.optString("SEARCH_LINKED_DOMAINS", null), 12, false));
            }

            if (certNameCriteria != null) {

                smartCardQuery.setCriteria(certNameCriteria);
            }
            DataObject smartCardDObj = CommonUtil.getPersistence().get(smartCardQuery);

            SelectQuery domainLinkQuery = new SelectQueryImpl(Table.getTable("ADSSmartCardVsDomain"));
            domainLinkQuery.addSelectColumn(Column.getColumn("ADSSmartCardVsDomain", "*"));

            if (linkedDomainCriteria != null) {

                domainLinkQuery.setCriteria(linkedDomainCriteria);
            }
            DataObject domainLinkDObj = CommonUtil.getPersistence().get(domainLinkQuery);

            Iterator iterator = smartCardDObj.getRows("ADSSmartCardDetails");

            while (iterator.hasNext()) {

                Row r = (Row) iterator.next();
                JSONObject smartCardDetails = new JSONObject();
                Long smartCardId = (Long) r.get("SMARTCARD_ID");
                // getLinkedDomain filters the already restricted link rows again by allowed
                // domains, so only visible domains are listed.
                JSONArray linkedDomains = getLinkedDomain(smartCardId, domainLinkDObj);
                if (linkedDomains.length() != 0) {

                    smartCardDetails.put("SMARTCARD_ID", smartCardId);
                    smartCardDetails.put("CERTIFICATE_NAME", (String) r.get("CERTIFICATE_NAME"));
                    smartCardDetails.put("CERTIFICATE_FILE_NAME", (String) r.get("CERTIFICATE_FILE_NAME"));
                    smartCardDetails.put("CA_DN", (String) r.get("CA_DN"));
                    smartCardDetails.put("EXPIRES_ON", new Date((Long) r.get("EXPIRES_ON")));
                    // EXPIRES_ON_TIME keeps the raw milliseconds so that formatSmartCardList can
                    // later re-render EXPIRES_ON in the caller's format and time zone.
                    smartCardDetails.put("EXPIRES_ON_TIME", (Long) r.get("EXPIRES_ON"));
                    smartCardDetails.put("CRETIFICATE_MAPPING_ATTRIBUTE", (String) r.get("CRETIFICATE_MAPPING_ATTRIBUTE"));
                    smartCardDetails.put("AD_MAPPING_ATTRIBUTE", (String) r.get("AD_MAPPING_ATTRIBUTE"));
                    if (r.get("OCSP_SERVER_NAME") != null && r.get("OCSP_SERVER_PORT") != null) {

                        smartCardDetails.put("OCSP_SERVER_NAME", (String) r.get("OCSP_SERVER_NAME"));
                        smartCardDetails.put("OCSP_SERVER_PORT", (Integer) r.get("OCSP_SERVER_PORT"));
                    }
                    smartCardDetails.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                    smartCardDetails.put("LINKED_DOMAINS", linkedDomains);
                    // These three values are product-wide and repeated on every row.
                    // isSmartCardEnabled runs its database reads again for each config.
                    smartCardDetails.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
                    smartCardDetails.put("IS_DISABLED", !SSLHandler.isSSLEnabled());
                    smartCardDetails.put("IS_SMARTCARD_ENABLED", SmartCardHandler.isSmartCardEnabled());
                    smartCardList.put(smartCardDetails);
                }
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, " ", e);
        }
        return smartCardList;
    }

    public static JSONObject getSmartCardDetails(Long smartCardId) {

        // Returns the config fields and visible linked domains for one id. It returns an empty
        // object when the id is unknown, on error, or when none of the card's domains is allowed
        // for this login. Unlike the list form it leaves out CA_DN and the certificate file name.
        JSONObject smartCardDetails = new JSONObject();
        try {

            ArrayList<String> tableList = new ArrayList<>();
            tableList.add("ADSSmartCardDetails");
            tableList.add("ADSSmartCardVsDomain");
            Criteria smartCardCri = new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), smartCardId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(tableList, smartCardCri);
            Iterator iterator = dataObj.getRows("ADSSmartCardDetails");

            while (iterator.hasNext()) {

                Row r = (Row) iterator.next();
                Long scId = (Long) r.get("SMARTCARD_ID");
                JSONArray linkedDomains = getLinkedDomain(scId, dataObj);
                if (linkedDomains.length() != 0) {

                    smartCardDetails.put("SMARTCARD_ID", scId);
                    smartCardDetails.put("CERTIFICATE_NAME", (String) r.get("CERTIFICATE_NAME"));
                    smartCardDetails.put("EXPIRES_ON", new Date((Long) r.get("EXPIRES_ON")));
                    smartCardDetails.put("CRETIFICATE_MAPPING_ATTRIBUTE", (String) r.get("CRETIFICATE_MAPPING_ATTRIBUTE"));
                    smartCardDetails.put("AD_MAPPING_ATTRIBUTE", (String) r.get("AD_MAPPING_ATTRIBUTE"));
                    if (r.get("OCSP_SERVER_NAME") != null && r.get("OCSP_SERVER_PORT") != null) {

                        smartCardDetails.put("OCSP_SERVER_NAME", (String) r.get("OCSP_SERVER_NAME"));
                        smartCardDetails.put("OCSP_SERVER_PORT", (Integer) r.get("OCSP_SERVER_PORT"));
                    }
                    smartCardDetails.put("IS_ENABLED", (Boolean) r.get("IS_ENABLED"));
                    smartCardDetails.put("LINKED_DOMAINS", linkedDomains);
                }
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, " ", e);
        }
        return smartCardDetails;
    }

    /**
     * Filters by the logged-in user's allowed domains by default.
     */
    private static JSONArray getLinkedDomain(Long smartCardId, DataObject dataObj) {
        return getLinkedDomain(smartCardId, dataObj, true);
    }

    /**
     * Filters rows already loaded in dataObj instead of querying again, so the caller must have
     * loaded ADSSmartCardVsDomain into it. With isAllowedOnlyDomains set, the rows are further
     * limited by a criterion built from the login's allowed domains. On error the domains
     * collected so far are returned, and only the exception message is logged.
     */
    private static JSONArray getLinkedDomain(Long smartCardId, DataObject dataObj, boolean isAllowedOnlyDomains) {

        JSONArray domainsList = new JSONArray();
        try {

            Criteria crit = new Criteria(Column.getColumn("ADSSmartCardVsDomain", "SMARTCARD_ID"), smartCardId, 0);
            if (isAllowedOnlyDomains) {

                ArrayList<String> allowedDomainList = ADSDomainHandler.getAllowedDomainList(UserHandler.getLoginId());
                crit = crit.and(new Criteria(Column.getColumn("ADSSmartCardVsDomain", "DOMAIN_DNS_NAME"), allowedDomainList.toArray(), 8));
            }
            Iterator iterator = dataObj.getRows("ADSSmartCardVsDomain", crit);
            while (iterator.hasNext()) {

                Row r = (Row) iterator.next();
                String domainName = (String) r.get("DOMAIN_DNS_NAME");
                domainsList.put(domainName);
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "Exception in getLinkedDomain : " + e.getMessage());
        }
        return domainsList;
    }

    public static ArrayList<String> getAllLinkedDomains(Long smartCardId) {

        // Queries the link table directly and ignores the login's allowed domains. It returns
        // every domain linked to the id, or an empty list.
        ArrayList<String> domainsList = new ArrayList<>();
        try {

            Criteria crit = new Criteria(Column.getColumn("ADSSmartCardVsDomain", "SMARTCARD_ID"), smartCardId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSSmartCardVsDomain", crit);
            if (!dataObject.isEmpty()) {

                Iterator iterator = dataObject.getRows("ADSSmartCardVsDomain");
                while (iterator.hasNext()) {

                    Row r = (Row) iterator.next();
                    String domainName = (String) r.get("DOMAIN_DNS_NAME");
                    domainsList.add(domainName);

                }
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "Exception occurred in getLinkedAllDomains : " + e.getMessage());
        }

        return domainsList;
    }

    public static boolean isSmartCardDetailsEmpty() {

        // True only when the table has no rows at all, disabled configs included. A failed read
        // returns false.
        boolean isEmpty = Boolean.FALSE;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", (Criteria) null);
            if (dataObj.isEmpty()) {

                isEmpty = Boolean.TRUE;
            }

        } catch (Exception e) {

            logger.log(Level.SEVERE, "Exception in isSmartCardDetailsEmpty : " + e.getMessage());
        }
        return isEmpty;
    }

    public static void deleteSmartCardDetails(Long smartCardId) {

        try {

            Criteria criteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), smartCardId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", criteria);
            if (!dObj.isEmpty()) {

                Row row = dObj.getFirstRow("ADSSmartCardDetails");
                String aliasName = (String) row.get("ALIAS_NAME");
                String certFileName = (String) row.get("CERTIFICATE_FILE_NAME");
                Criteria aliasCri = new Criteria(Column.getColumn("ADSSmartCardDetails", "ALIAS_NAME"), aliasName, 0);
                // Several configs can share one ALIAS_NAME, because addNewSmartCard reuses the
                // alias of an existing file with the same hash. The trust-store entry and backup
                // file are therefore removed only when this row is the last one carrying that
                // alias. The count is taken before the delete, so a count of 1 means this config
                // alone.
                Long noOfSameAlias = DBUtil.getCount("ADSSmartCardDetails", aliasCri);
                if (noOfSameAlias == 1L) {

                    TrustStoreUtil.removeCertificateFromTrustedStore(aliasName);
                    String destFileLocation = System.getProperty("server.dir") + File.separator + certificateBackupLocation + File.separator;
                    File certificateFile = SecurityFileUtil.getFile(destFileLocation + certFileName, destFileLocation);

                    if (certificateFile.exists()) {
                        try {
                            // A failed file delete is logged and does not stop the database delete
                            // below.
                            FileUtils.forceDelete(certificateFile);

                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Unable to delete smartcard file : " + ex.getMessage());
                        }
                    }
                }
            }
            // Runs even when no row matched, as a delete by the same id criterion.
            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e) {

            logger.log(Level.SEVERE, "Exception in deleteSmartCardDetails : " + e.getMessage());
        }
    }

    public static void addSmartCardDetails(X509Certificate x509Cert, JSONObject jsonObj, String certFileName, Long randomAliasName) throws Exception {
        try {

            // The uploaded certificate's subject DN becomes CA_DN. authorizeUsingCertificates
            // later compares it with the issuer DN of the presented user certificate.
            String caName = x509Cert.getSubjectDN().getName();

            LdapName ldapName = new LdapName(caName);
            // LdapName indexes RDNs from right to left, so index size-1 is the leftmost RDN.
            // Example: "CN=Root CA,O=Example,C=US" has size 3, getRdn(2) is CN=Root CA, and the
            // stored CERTIFICATE_NAME is "Root CA".
            String cretName = ldapName.getRdn(ldapName.size() - 1).getValue().toString();

            Date expiredOn = x509Cert.getNotAfter();
            String cretMappingAttr = jsonObj.optString("CRETIFICATE_MAPPING_ATTRIBUTE", null);
            String adMappingAttr = jsonObj.optString("AD_MAPPING_ATTRIBUTE", null);
            String ocspServerName = jsonObj.optString("OCSP_SERVER_NAME", null);
            // Absent OCSP settings are stored as null. A non-numeric OCSP_SERVER_PORT makes getInt
            // throw, which is logged and rethrown.
            Integer ocspServerPort = jsonObj.has("OCSP_SERVER_PORT") ? jsonObj.getInt("OCSP_SERVER_PORT") : null;

            // LINKED_DOMAINS must be a JSON object whose keys are domain DNS names; its values are
            // ignored. A missing key, or a value of another type, throws.
            JSONObject linkedDomains = (JSONObject) jsonObj.get("LINKED_DOMAINS");

            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSSmartCardDetails");

            row.set("CERTIFICATE_NAME", cretName);
            row.set("CA_DN", caName);
            row.set("CERTIFICATE_FILE_NAME", certFileName);
            row.set("ALIAS_NAME", randomAliasName.toString());
            row.set("EXPIRES_ON", expiredOn.getTime());
            row.set("CRETIFICATE_MAPPING_ATTRIBUTE", cretMappingAttr);
            row.set("AD_MAPPING_ATTRIBUTE", adMappingAttr);
            row.set("OCSP_SERVER_NAME", ocspServerName);
            row.set("OCSP_SERVER_PORT", ocspServerPort);
            // IS_ENABLED is set only when the input supplies it; otherwise the column is left
            // unset on the new row.
            if (jsonObj.has("IS_ENABLED")) {

                row.set("IS_ENABLED", jsonObj.getBoolean("IS_ENABLED"));
            }
            dataObj.addRow(row);

            Iterator itr = linkedDomains.keys();
            while (itr.hasNext()) {

                Row linkedDomainRow = new Row("ADSSmartCardVsDomain");
                String domainName = (String) itr.next();
                linkedDomainRow.set("DOMAIN_DNS_NAME", domainName);
                // Each link row copies SMARTCARD_ID from the new detail row. Both tables go into
                // one DataObject, so a single add call saves the config and all its links.
                linkedDomainRow.set("SMARTCARD_ID", row.get("SMARTCARD_ID"));
                dataObj.addRow(linkedDomainRow);
            }

            CommonUtil.getPersistence().add(dataObj);

        } catch (Exception e) {

            logger.log(Level.SEVERE, "Exception in addSmartCardDetails : " + e.getMessage());
            // Rethrown after logging so that addNewSmartCard's catch reports a failed add.
            throw e;
        }
    }

    public static File getExistingCertificateFile(String licenseFileSHA2Sum) {

        try {

            // Looks in the backup directory for a file whose SHA-2 sum equals the upload's,
            // ignoring case. A match named by some config row's CERTIFICATE_FILE_NAME is returned
            // so the caller can reuse it and its alias. A match that no row references is renamed
            // with a _<millis> suffix, for example root.cer to root_<millis>.cer. The scan then
            // continues and returns null if no referenced copy is found.
            String certificateDirectory = System.getProperty("server.dir") + File.separator + certificateBackupLocation;
            if (new File(certificateDirectory).exists()) {

                // A null extension filter with recursion off lists every file directly inside the
                // directory.
                Iterator it = FileUtils.iterateFiles(new File(certificateDirectory), null, false);

                while (it.hasNext()) {

                    File file = (File) it.next();
                    String fileSHA2 = CipherUtil.getSHA2Sum(file);
                    if (fileSHA2.equalsIgnoreCase(licenseFileSHA2Sum)) {

                        String fileName = file.getName();
                        Criteria criteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_FILE_NAME"), fileName, 0);
                        Long numberOfmatches = DBUtil.getCount("ADSSmartCardDetails", criteria);

                        if (numberOfmatches > 0) {
                            return file;
                        } else {
                            String base = FilenameUtils.removeExtension(fileName);
                            String extension = FilenameUtils.getExtension(fileName);
                            // FilenameUtils splits at the last dot, so a name without an
                            // extension, such as "root", becomes "root_<millis>." with a trailing
                            // dot.
                            String newFileName = base + "_" + System.currentTimeMillis() + "." + extension;
                            File newFile = new File(file.getParent() + File.separator + newFileName);
                            file.renameTo(newFile);
                        }
                    }
                }
                return null;
            } else {
                return null;
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);
        }
        return null;
    }

    public static String addCertificateToTrustedStore(FormFile certFile, FileInputStream licenseFileContents, Long randomAliasName) throws Exception {

        return addCertificateToTrustedStore(certFile.getFileName(), licenseFileContents, randomAliasName);
    }

    public static String addCertificateToTrustedStore(String certFileName, InputStream licenseFileContents, Long randomAliasName) throws Exception {
        try {

            // The size guard reads InputStream.available(). When that exceeds 16 MiB the method
            // returns null instead of "success" and writes nothing.
            if (licenseFileContents != null) {

                byte[] b = new byte[licenseFileContents.available()];
                if (b.length > 16 * 1024 * 1024) { //16mb

                    return null;
                }
            }
            InputStream certBAIS = null;
            String home = System.getProperty("server.dir");
            String filename = certFileName;
            String certificateDirectory = home + File.separator + certificateBackupLocation;
            String FilePath = certificateDirectory + File.separator + filename;

            // Creates the backup directory on first use.
            if (!new File(certificateDirectory).exists()) {

                new File(certificateDirectory).mkdirs();
            }
            // The file is written under the name the caller chose; addNewSmartCard has already
            // made it unique through getUnqiueSmartCardCerFileName. A file with the same name
            // would be overwritten.
            File tmpCertFile = SecurityFileUtil.getFile(FilePath, certificateDirectory + File.separator);
            FileOutputStream certFos = new FileOutputStream(tmpCertFile);
            try {

                certBAIS = licenseFileContents;
                int data = 0;
                // Copies one byte at a time. The char cast keeps the value between 0 and 255 and
                // write(int) stores its low eight bits, so the bytes stay unchanged. A read or
                // write error is only logged, and the trust-store import below still runs on
                // whatever was written.
                while ((data = certBAIS.read()) != -1) {

                    char c = (char) data;
                    certFos.write(c);
                }
                certFos.flush();
                certFos.close();
            } catch (Exception e) {

                logger.log(Level.SEVERE, "", e);
            } finally {

                // The caller's stream is closed here, so it cannot be read again after this call.
                certBAIS.close();
                certFos.close();

            }

            // The alias is the caller's millisecond value as a decimal string, the same text
            // stored as ALIAS_NAME. deleteSmartCardDetails uses that value to remove the entry.
            TrustStoreUtil.addCertificateToTrustedStore(tmpCertFile,String.valueOf(randomAliasName));
            return "success";
        } catch (Exception e) {

            throw e;
        }
    }

    public static boolean updateSmartCardDetails(String smartCardId, String cretMappingAttr, String adMappingAttr, String ocspServerName, Integer ocspServerPort, Boolean isEnabled, JSONObject linkedDomains) {

        DataObject dataObj = null;
        try {
            logger.log(Level.SEVERE, "Update Smart Card Details is called " + smartCardId);
            // smartCardId arrives as a String and is used unchanged in the criteria and in new
            // link rows. The query adds a join to the link table, so one DataObject holds the
            // detail row and its links for the single update below.
            Criteria crit = new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"), smartCardId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSSmartCardDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            Join join = new Join("ADSSmartCardDetails", "ADSSmartCardVsDomain", new String[]{"SMARTCARD_ID"}, new String[]{"SMARTCARD_ID"}, 2);
            query.addJoin(join);
            dataObj = CommonUtil.getPersistence().get(query);
            // Mapping attributes and OCSP settings are overwritten even with null, which clears
            // them. IS_ENABLED changes only when a value is given. If no detail row exists, only
            // the domain links are synchronised.
            Row row = dataObj.getRow("ADSSmartCardDetails", (Criteria) null);

            if (row != null) {
                row.set("CRETIFICATE_MAPPING_ATTRIBUTE", cretMappingAttr);
                row.set("AD_MAPPING_ATTRIBUTE", adMappingAttr);
                row.set("OCSP_SERVER_NAME", ocspServerName);
                row.set("OCSP_SERVER_PORT", ocspServerPort);
                if (isEnabled != null) {
                    row.set("IS_ENABLED", isEnabled);
                }
                dataObj.updateRow(row);

            }


            // Brings the link rows in line with the keys of linkedDomains. Existing rows that are
            // still wanted are kept and struck from the wanted list, the other rows are deleted,
            // and whatever remains in the list is added. Example: stored {a, b} and requested {b,
            // c} deletes a, keeps b and adds c.
            ArrayList<String> domainList = new ArrayList<>();
            crit = new Criteria(Column.getColumn("ADSSmartCardVsDomain", "SMARTCARD_ID"), smartCardId, 0);
            Iterator itr = linkedDomains.keys();

            while (itr.hasNext()) {

                domainList.add((String) itr.next());
            }
            Iterator it = dataObj.getRows("ADSSmartCardVsDomain", crit);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String domainName = (String) r.get("DOMAIN_DNS_NAME");
                if (domainList.contains(domainName)) {

                    domainList.remove(domainName);

                } else {

                    dataObj.deleteRow(r);
                }
            }
            for (String domainName : domainList) {

                Row linkedDomainRow = new Row("ADSSmartCardVsDomain");
                linkedDomainRow.set("DOMAIN_DNS_NAME", domainName);
                linkedDomainRow.set("SMARTCARD_ID", smartCardId);
                dataObj.addRow(linkedDomainRow);
            }
            // All edits are saved in one update call. Any exception, including a null
            // linkedDomains object, returns false.
            CommonUtil.getPersistence().update(dataObj);
            return Boolean.TRUE;
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);
            return false;
        }
    }

    public static Hashtable<String, Object> authorizeUsingCertificates(HttpServletRequest request) {


        // Returns IS_AUTHORIZED with LOGIN_NAME and the domain names on success, or IS_AUTHORIZED
        // false with an ErrorMessage resource key. Configs are tried in the order
        // getEnabledSmartCardList returns them, and the first success returns at once. Otherwise
        // each failing step overwrites errorMessage, so the message from the last failing step is
        // reported. An unexpected exception returns the table as filled so far.
        Hashtable<String, Object> hash = new Hashtable<>();
        try {

            ArrayList<Hashtable> smartCardHashList = getEnabledSmartCardList();

            String errorMessage = new String();
            // While a client-auth change is waiting for a restart, every logon is refused before
            // any certificate is read.
            if (getIsRestartRequired()) {

                errorMessage = "ads.login.smartcard_authentication_error.restart_product_for_smartcard_changes_to_reflect";

            } else {
                //SmartCard Config Loop Starts
                for (Hashtable smartCardHash : smartCardHashList) {

                    String certAttribute = (String) smartCardHash.get("CRETIFICATE_MAPPING_ATTRIBUTE");
                    String caName = (String) smartCardHash.get("CA_DN");
                    String adAttribute = (String) smartCardHash.get("AD_MAPPING_ATTRIBUTE");
                    String ocspServerName = (String) smartCardHash.get("OCSP_SERVER_NAME");
                    Integer ocspServerPort = (Integer) smartCardHash.get("OCSP_SERVER_PORT");
                    JSONArray linkedDomains = (JSONArray) smartCardHash.get("LINKED_DOMAINS");
                    Boolean isCAMatched = Boolean.FALSE;
                    String attValue = null;
                    java.security.cert.X509Certificate inputCertificate = null;

                    // The client certificate array the servlet container exposes under this
                    // standard request attribute. It is read again for each config.
                    java.security.cert.X509Certificate[] certArray = (java.security.cert.X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
                    if (certArray != null && certArray.length > 0) {
                        //Certificate Loop Start for Users having more than one certificate
                        for (int i = 0; i < certArray.length; i++) {
                            inputCertificate = certArray[i];
                            // The issuer of element 0 decides. If it equals the config's CA_DN,
                            // that certificate and every later one are processed, because
                            // isCAMatched stays true. If it does not, the loop breaks at once.
                            // Example: a chain whose element 0 came from another CA is rejected
                            // for this config even if element 1 would match.
                            if (caName.equals(inputCertificate.getIssuerDN().getName()) || isCAMatched) {

                                isCAMatched = Boolean.TRUE;

                                // Fetching the attribute value from the certificate
                                try {

                                    // A missing attribute counts as an error only on the last
                                    // certificate, so earlier elements can lack it without setting
                                    // a message.
                                    attValue = getCertificateAttrValue(inputCertificate, certAttribute);
                                    if ((attValue == null) && (i == (certArray.length - 1))) {

                                        errorMessage = "ads.login.smartcard_authentication_error.unable_to_fetch_user_details_from_certificate_please_contact_adminstrator";
                                    }
                                } catch (Exception e) {
                                    errorMessage = "ads.login.smartcard_authentication_error.unable_to_fetch_user_details_from_certificate_please_contact_adminstrator";
                                    logger.log(Level.SEVERE, "", e);
                                }
                                // Search AD and get the user DN and certs
                                if (attValue != null) {
                                    //Domain Loop Starts
                                    for (int domainCounter = 0; domainCounter < linkedDomains.length(); domainCounter++) {
                                        // Each linked domain is searched with the config's AD
                                        // attribute and the value taken from the certificate. A
                                        // user counts as found only when distinguishedName is
                                        // present and is not the "-" that
                                        // getUserDetailsAndCertificate stores for an empty value.
                                        Properties userProps = getUserDetailsAndCertificate(adAttribute, attValue, (String) linkedDomains.get(domainCounter));
                                        String userDN = (String) userProps.get("distinguishedName");
                                        if (userDN != null && !userDN.equalsIgnoreCase("-")) {

                                            Hashtable userHash = smartCardADAuthentication(userProps, inputCertificate, (String) linkedDomains.get(domainCounter));
                                            if (userHash.containsKey("IS_AUTHORIZED") && (Boolean) userHash.get("IS_AUTHORIZED")) {

                                                // The OCSP check is skipped when the server name is
                                                // "-" or the port is null or 0. Any other
                                                // combination calls ocspValidate.
                                                if ("-".equals(ocspServerName) || ocspServerPort == null || ocspServerPort == 0) {

                                                    hash.put("IS_AUTHORIZED", Boolean.TRUE);
                                                    hash.put("LOGIN_NAME", (String) userHash.get("LOGIN_NAME"));
                                                    hash.put("DOMAIN_NAME", (String) userHash.get("DOMAIN_NAME"));
                                                    hash.put("DOMAIN_DNS_NAME", (String) userHash.get("DOMAIN_DNS_NAME"));
                                                    hash.put("DOMAIN_FLAT_NAME", (String) userHash.get("DOMAIN_FLAT_NAME"));
                                                    return hash;
                                                }
                                                try {

                                                    // Only the exact string "SUCCESS" authorizes. Any
                                                    // other returned text is reported as a revoked
                                                    // certificate, and an exception as an unreachable
                                                    // OCSP server.
                                                    String ocspMessage = ocspValidate(inputCertificate, ocspServerName, ocspServerPort);
                                                    if (ocspMessage.equals("SUCCESS")) {

                                                        hash.put("IS_AUTHORIZED", Boolean.TRUE);
                                                        hash.put("LOGIN_NAME", (String) userHash.get("LOGIN_NAME"));
                                                        hash.put("DOMAIN_NAME", (String) userHash.get("DOMAIN_NAME"));
                                                        hash.put("DOMAIN_DNS_NAME", (String) userHash.get("DOMAIN_DNS_NAME"));
                                                        hash.put("DOMAIN_FLAT_NAME", (String) userHash.get("DOMAIN_FLAT_NAME"));
                                                        return hash;
                                                    }
                                                    errorMessage = "ads.login.smartcard_authentication_error.certificate_is_in_revocation_list";
                                                } catch (Exception e) {

                                                    errorMessage = "ads.login.smartcard_authentication_error.unable_to_bind_with_ocsp_server";
                                                    logger.log(Level.SEVERE, "", e);
                                                }

                                            } else if (!userHash.containsKey("IS_AUTHORIZED")) {
                                                // A table without IS_AUTHORIZED comes from a failure
                                                // inside smartCardADAuthentication. Its ErrorMessage
                                                // entry, if there is one, is passed on.
                                                errorMessage = (String) userHash.get("ErrorMessage");
                                            } else {
                                                errorMessage = "ads.login.smartcard_authentication_error.unable_to_authorize_using_smart_card_certificates";
                                            }

                                        } else {
                                            // The lookup in this domain found no user. Later
                                            // domains are still tried and may overwrite this
                                            // message.
                                            errorMessage = "ads.login.smartcard_authentication_error.unable_to_find_tech_using_the_ad_mapping";
                                        }
                                    }
                                    //Domain Loop Ends
                                }
                            } else {

                                // The issuer message is set only if no earlier step produced one,
                                // so a more specific error from a previous config is kept.
                                if (errorMessage.equalsIgnoreCase("")) {

                                    errorMessage = "ads.login.smartcard_authentication_error.certificate_issuer_is_not_authorized";
                                }
                                break;
                            }
                        }
                        //Certificate Loop Ends     
                    } else {

                        // The request carries no certificate. This branch runs again for every
                        // enabled config.
                        errorMessage = "ads.login.smartcard_authentication_error.unable_to_fetch_user_certificate";
                    }

                }
                //SmartCard Config Loop Ends
            }

            // Reached when no config authorized the user. With no enabled configs at all,
            // ErrorMessage is the empty string.
            hash.put("IS_AUTHORIZED", Boolean.FALSE);
            hash.put("ErrorMessage", errorMessage);
            return hash;
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);
        }
        return hash;
    }

    private static String getCertificateAttrValue(java.security.cert.X509Certificate inputCertificate, String certAttribute) {

        String attValue = null;
        try {

            // The attribute name chooses how the value is extracted. Names starting with SAN read
            // a subject-alternative-name entry, and CommonName or Subject read the first CN.
            // emailaddress, or a name containing "email" after position 0, parses the e-mail
            // attribute from the subject text. DN, or any name containing "distinguished", returns
            // the whole subject, and any other name is looked up as NAME=value in the subject
            // string. Any exception is logged and yields null.
            if (certAttribute.startsWith("SAN")) {

                Collection col = inputCertificate.getSubjectAlternativeNames();
                attValue = getSANValue(col, certAttribute);

            } else if (certAttribute.equalsIgnoreCase("CommonName") || certAttribute.equalsIgnoreCase("Subject")) {

                X500Principal principal = inputCertificate.getSubjectX500Principal();
                X500Name x500name = new X500Name(principal.getName());
                // Takes the first CN RDN; a subject without a CN makes the array index throw,
                // which gives null. Backslashes are then removed, so "Doe\, Jane" becomes "Doe,
                // Jane".
                String CNvalue = IETFUtils.valueToString(x500name.getRDNs(BCStyle.CN)[0].getFirst().getValue());
                attValue = CNvalue.replaceAll("\\\\", "");

            } else if ((certAttribute.equalsIgnoreCase("emailaddress")) || (certAttribute.indexOf("email") > 0)) {

                String cert = inputCertificate.getSubjectX500Principal().toString();

                int index = cert.indexOf("E=");

                if (index != -1) {
                    cert = cert.substring(index);

                    index = cert.indexOf(",");

                    attValue = cert.substring(2, index);
                }
                index = cert.indexOf("EMAILADDRESS=");

                if (index != -1) {
                    cert = cert.substring(index);

                    index = cert.indexOf(",");
                    attValue = cert.substring(13, index);
                }
            } else if ((certAttribute.equals("DN")) || (certAttribute.toLowerCase().indexOf("distinguished") != -1)) {

                attValue = inputCertificate.getSubjectX500Principal().getName();
            } else {

                // Fallback for any other attribute name. Example: "SERIALNUMBER" on the subject
                // "SERIALNUMBER=1234, CN=x" cuts the text at the first comma to
                // "SERIALNUMBER=1234", splits it on "=" and returns "1234". A match with no comma
                // after it makes substring throw, which yields null.
                String subject = inputCertificate.getSubjectX500Principal().toString();
                int index = -1;

                if (subject != null) {

                    index = subject.indexOf(certAttribute);
                }

                if (index != -1) {
                    subject = subject.substring(index);
                    index = subject.indexOf(",");
                    subject = subject.substring(0, index);
                    String[] sNumber = subject.split("=");
                    attValue = sNumber[1].trim();
                }
            }
            // Removes one pair of surrounding double quotes, so a value printed in quotes, such as
            // "Doe, Jane", is returned without them.
            if (attValue != null && attValue.startsWith("\"") && attValue.endsWith("\"")) {

                attValue = attValue.substring(1, attValue.length() - 1);
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);

        }
        return attValue;

    }

    public static Hashtable<String, Object> smartCardADAuthentication(Properties userProp, java.security.cert.X509Certificate inputCertificate, String domainName) {

        Hashtable<String, Object> hash = new Hashtable<>();
        try {

            // Decodes each hex-encoded userCertificate value from the directory and compares it
            // with the presented certificate. Certificate.equals compares encoded forms, so only
            // an identical certificate authorizes. The first match returns at once; otherwise the
            // message from the last value tried remains. A failure outside the loop returns a
            // table without IS_AUTHORIZED.
            Boolean userHasCertificate = Boolean.FALSE;
            String loginName = (String) userProp.get("sAMAccountName");
            ArrayList certsList = (ArrayList) userProp.get("userCertificate");
            for (int counter = 0; counter < certsList.size(); counter++) {

                String certs = (String) certsList.get(counter);
                userHasCertificate = Boolean.TRUE;
                try {

                    java.security.cert.X509Certificate userADCert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(hexStringToByteArray(certs)));

                    if (inputCertificate.equals(userADCert)) {

                        // The domain names come from ADSDomainHandler for the domain the user was
                        // found in, not from the certificate.
                        JSONObject domainJSON = ADSDomainHandler.getDomainDetails(domainName);
                        hash.put("IS_AUTHORIZED", Boolean.TRUE);
                        hash.put("LOGIN_NAME", loginName);
                        hash.put("DOMAIN_NAME", domainJSON.get("DOMAIN_NAME"));
                        hash.put("DOMAIN_DNS_NAME", domainJSON.get("DOMAIN_DNS_NAME"));
                        hash.put("DOMAIN_FLAT_NAME", domainJSON.get("DOMAIN_FLAT_NAME"));
                        return hash;
                    } else {

                        // A mismatch is recorded, and the loop goes on to the user's next
                        // directory certificate.
                        hash.put("IS_AUTHORIZED", Boolean.FALSE);
                        hash.put("ErrorMessage", "ads.login.smartcard_authentication_error.user_certificate_does_not_matches");
                    }
                } catch (Exception e) {

                    logger.log(Level.SEVERE, "", e);
                    hash.put("IS_AUTHORIZED", Boolean.FALSE);
                    hash.put("ErrorMessage", "ads.login.smartcard_authentication_error.unable_to_find_user_provided_user_certificate_in_AD");
                }
            }
            // userHasCertificate becomes true on the first element, so this branch runs only for
            // an empty certificate list.
            if (!userHasCertificate) {

                hash.put("IS_AUTHORIZED", Boolean.FALSE);
                hash.put("ErrorMessage", "ads.login.smartcard_authentication_error.unable_to_find_provided_user_certificate_in_AD");
            }
            return hash;
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);

        }
        return hash;

    }

    public static String getSANValue(Collection col, String certAttribute) {

        String sanValue = null;
        try {

            // getSubjectAlternativeNames gives two-element lists: an Integer type code and a
            // value. Codes 0, 1, 2, 4 and 6 are otherName, rfc822Name, dNSName, directoryName and
            // URI. The first entry whose code fits the requested SAN name returns its value, other
            // entries are skipped, and null comes back when none fits.
            if (col != null && !col.isEmpty()) {

                Iterator itr = col.iterator();
                while (itr.hasNext()) {

                    List list = (List) itr.next();
                    Integer val = (Integer) list.get(0);

                    if (val == 0 && certAttribute.equals("SAN.OtherName")) {

                        // For otherName the value is DER bytes. The code expects a sequence whose
                        // second element is a tagged object that wraps another tagged object
                        // holding a string, and it returns that string. Any other shape is logged
                        // at INFO and returns null. Every path returns, so only the first
                        // otherName entry is examined.
                        byte[] aVal = (byte[]) list.get(1);

                        // Create decoder with byte array
                        ASN1InputStream decoder = new ASN1InputStream(aVal);
                        // Decode primitive type
                        ASN1Primitive primitive = decoder.readObject();
                        // Close decoder
                        decoder.close();
                        if (primitive instanceof DLSequence) {
                            // Get sequence
                            DLSequence sequence = (DLSequence) primitive;
                            // Get tagged object from sequence
                            ASN1Encodable encoded = sequence.getObjectAt(1);

                            if (encoded instanceof DLTaggedObject) {

                                ASN1Primitive innerPrimitive = ((DLTaggedObject) encoded).getBaseObject().toASN1Primitive();
                                if (innerPrimitive instanceof DLTaggedObject) {

                                    ASN1Primitive finalPrimitive = ((DLTaggedObject) innerPrimitive).getBaseObject().toASN1Primitive();
                                    if (finalPrimitive instanceof ASN1String) {

                                        sanValue = ((ASN1String) finalPrimitive).getString();

                                    } else {
                                        logger.log(Level.INFO, "Expected ASN1String but found " + finalPrimitive.getClass().getName());
                                        return sanValue;
                                    }
                                } else {
                                    logger.log(Level.INFO, "Expected DLTaggedObject but found " + innerPrimitive.getClass().getName());
                                    return sanValue;
                                }
                            } else {
                                logger.log(Level.INFO, "Expected DLTaggedObject but found " + encoded.getClass().getName());
                                return sanValue;
                            }
                        } else {
                            logger.log(Level.INFO, "Expected DLSequence but found " + primitive.getClass().getName());
                            return sanValue;
                        }
                        return sanValue;

                    } else if (val == 1 && certAttribute.equals("SAN.RFC822Name")) {

                        // The string-valued types are returned exactly as the JDK supplies them.
                        sanValue = (String) list.get(1);
                        return sanValue;
                    } else if (val == 2 && certAttribute.equals("SAN.DNSName")) {

                        sanValue = (String) list.get(1);
                        return sanValue;
                    } else if (val == 4 && certAttribute.equals("SAN.DirName")) {


                        sanValue = (String) list.get(1);
                        return sanValue;


                    } else if (val == 6 && certAttribute.equals("SAN.URI")) {
                        sanValue = (String) list.get(1);
                        return sanValue;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
        return sanValue;
    }

    public static byte[] hexStringToByteArray(String s) {

        byte[] b = null;
        try {

            // Parses two hex digits into each byte. Example: "0aFF" has length 4 and gives 2
            // bytes: 0x0a is 10, and 0xFF is 255, stored as byte -1. An odd trailing digit is
            // dropped by the integer division. A non-hex pair throws and the partly filled array
            // is returned; a null string returns null.
            b = new byte[s.length() / 2];
            String file_string = new String();
            //parse each pair of hex digits into a byte
            for (int i = 0; i < b.length; i++) {
                int index = i * 2;
                int v = Integer.parseInt(s.substring(index, index + 2), 16);
                b[i] = (byte) v;
                file_string = file_string + b[i];
            }

        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);
        }
        return b;
    }

    public static String ocspValidate(java.security.cert.X509Certificate certificate, String ocspServerName, Integer ocspServerPort) {

        try {

            // Sets the JVM-wide ocsp.enable security property, which affects every later PKIX
            // validation in the process, not only this call.
            java.security.Security.setProperty("ocsp.enable", "true");
            CertPath cp = null;
            // The path holds only the presented certificate, so PKIX must find its issuer among
            // the trust anchors of the keystore loaded below.
            Vector certs = new Vector();
            certs.add(certificate);
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            cp = cf.generateCertPath(certs);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            String password = "changeit";
            String home = System.getProperty("server.dir");
            // Trust anchors come from the cacerts file under server.dir. If loading fails, the
            // error is logged and the keystore stays uninitialised, so building PKIXParameters
            // throws and that exception's message is returned.
            String trustStoreFile = home + File.separator + "jre/lib/security/cacerts";
            FileInputStream fis = null;
            try {

                fis = new FileInputStream(trustStoreFile);
                keyStore.load(fis, password.toCharArray());
            } catch (Exception e) {

                logger.log(Level.SEVERE, "", e);
            } finally {
                if (fis != null) {

                    try {

                        fis.close();
                    } catch (Exception e) {

                        logger.log(Level.SEVERE, "", e);
                    }
                }
            }

            PKIXParameters params = new PKIXParameters(keyStore);

            // Revocation checking is switched on, so together with ocsp.enable the default PKIX
            // checker performs OCSP checks.
            params.setRevocationEnabled(true);

            CertPathValidator pathValidator = CertPathValidator.getInstance("PKIX");
            // The result object is not inspected; reaching the next line means validation passed,
            // and any exception message is returned instead of "SUCCESS".
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) pathValidator.validate(cp, params);

            return "SUCCESS";

        } catch (CertPathValidatorException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return e.getMessage();
        } catch (Exception e) {

            logger.log(Level.SEVERE, e.getMessage(), e);
            return e.getMessage();
        }
    }

    public static Properties getUserDetailsAndCertificate(String adAttribute, String mappingValue, String domainName) {

        Properties ret = new Properties();
        try {

            // Searches the domain's default naming context for person user objects whose
            // adAttribute equals the escaped mapping value. Example: adAttribute mail builds
            // (&(objectClass=user)(objectCategory=person)(mail=<escaped value>)). Only the first
            // result is read. No match, or an error, returns empty Properties, which the caller
            // treats as user not found.
            String props[] = {"distinguishedName", "userCertificate", "sAMAccountName"};
            ArrayList attributeList = new ArrayList();
            for (int i = 0; i < props.length; i++) {

                attributeList.add(props[i]);
            }

            String searchString = "(&(objectClass=user)(objectCategory=person)(" + adAttribute + "=" + StrUtil.ldapEscape(mappingValue) + "))";

            Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
            // Connection details come from getDomainCredentialValues, and their
            // DEFAULT_NAMING_CONTEXT entry is the search base.
            ArrayList list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, (String) domainDetails.get("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);

            if (list.size() > 0) {

                Properties p = (Properties) list.get(0);
                for (int i = 0; i < props.length; i++) {

                    ArrayList values = (ArrayList) p.get(props[i]);
                    String key = props[i];

                    // We are looking to handle certificates and hence we used an ArrayList
                    if (key.equals("userCertificate")) {

                        // userCertificate keeps its whole list, or an empty list, because a user
                        // can hold several certificates. The other attributes take their first
                        // value, or "-" when there is none.
                        if (values != null && values.size() > 0) {

                            ret.put(key, values);

                        } else {

                            ret.put(key, new ArrayList());
                        }

                    } else if (values != null && values.size() > 0) {

                        ret.put(key, values.get(0));

                    } else {

                        ret.put(key, "-");
                    }
                }
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);
        }
        return ret;
    }

    public static Long getAliasName(String fileName) {

        Long aliasName = null;
        try {

            // ALIAS_NAME is stored as the decimal text of a millisecond value, and the first row
            // with this file name is parsed back to a Long. It returns null when no row matches or
            // the text is not numeric; addNewSmartCard then falls back to its fresh alias.
            Criteria fileNameCriteria = new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_FILE_NAME"), fileName, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", fileNameCriteria);

            if (!dObj.isEmpty()) {

                Row row = dObj.getFirstRow("ADSSmartCardDetails");
                aliasName = Long.valueOf((String) row.get("ALIAS_NAME"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
        logger.log(Level.SEVERE, "getAliasName : " + aliasName);
        return aliasName;



    }

    public static JSONArray getCertificateMappingAttributes() {

        JSONArray certificateAttributes = new JSONArray();
        try {

            // Offers the built-in MAPPING_ATTIBIUTES_IN_CERTIFICATE list plus each distinct stored
            // value that the list lacks, sorted without regard to case. Example: with defaults "B"
            // and "a" and a stored value "C", the result is a, B, C.
            List<String> newCertAttributes = new ArrayList<>();
            List<String> certAttributes = new ArrayList<>(Arrays.asList(MAPPING_ATTIBIUTES_IN_CERTIFICATE));
            DataObject dObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", (Criteria) null);
            if (!dObj.isEmpty()) {
                Iterator it = dObj.getRows("ADSSmartCardDetails");
                while (it.hasNext()) {

                    Row row = (Row) it.next();
                    String certificateMapping = (String) row.get("CRETIFICATE_MAPPING_ATTRIBUTE");
                    if (!certAttributes.contains(certificateMapping) && !newCertAttributes.contains(certificateMapping)) {

                        newCertAttributes.add(certificateMapping);

                    }
                }
            }
            if (newCertAttributes.size() > 0) {

                newCertAttributes.addAll(certAttributes);
                Collections.sort(newCertAttributes, String.CASE_INSENSITIVE_ORDER);
                certificateAttributes = new JSONArray(newCertAttributes);

            } else {
                Collections.sort(certAttributes, String.CASE_INSENSITIVE_ORDER);
                certificateAttributes = new JSONArray(certAttributes);
            }


        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);

        }

        return certificateAttributes;
    }

    public static JSONArray getADMappingAttributes() {

        JSONArray adAttributes = new JSONArray();
        try {

            // Same merge as getCertificateMappingAttributes, but for AD_MAPPING_ATTRIBUTE against
            // MAPPING_ATTIBIUTES_IN_AD. A stored value is added once however many configs use it.
            List<String> newAttributes = new ArrayList<>();
            List<String> attributes = new ArrayList<>(Arrays.asList(MAPPING_ATTIBIUTES_IN_AD));

            DataObject dObj = CommonUtil.getPersistence().get("ADSSmartCardDetails", (Criteria) null);
            if (!dObj.isEmpty()) {
                Iterator it = dObj.getRows("ADSSmartCardDetails");
                while (it.hasNext()) {

                    Row row = (Row) it.next();
                    String adMapping = (String) row.get("AD_MAPPING_ATTRIBUTE");
                    if (!attributes.contains(adMapping) && !newAttributes.contains(adMapping)) {

                        newAttributes.add(adMapping);

                    }
                }
            }
            if (newAttributes.size() > 0) {

                newAttributes.addAll(attributes);
                Collections.sort(newAttributes, String.CASE_INSENSITIVE_ORDER);
                adAttributes = new JSONArray(newAttributes);

            } else {
                Collections.sort(attributes, String.CASE_INSENSITIVE_ORDER);
                adAttributes = new JSONArray(attributes);
            }

        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);

        }

        return adAttributes;
    }

    public static String getUnqiueSmartCardCerFileName(String filename) {
        try {
            // Returns the name unchanged when no file of that name exists in the backup directory;
            // otherwise it adds _<millis> before the extension. The directory is created if it is
            // missing. On error the original name is returned.
            String certificateDirectory = System.getProperty("server.dir") + File.separator + certificateBackupLocation;
            if (!new File(certificateDirectory).exists()) {

                new File(certificateDirectory).mkdirs();
            }
            String tempCertFileName = certificateDirectory + File.separator + filename;
            if (new File(tempCertFileName).exists()) {

                String base = FilenameUtils.removeExtension(filename);
                String extension = FilenameUtils.getExtension(filename);
                filename = base + "_" + System.currentTimeMillis() + "." + extension;
            }


        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);

        }
        return filename;
    }

    public static void deleteSmartCardDetails(String domainDnsName) {

        // Removes every link to one domain and deletes each config for which it was the only link.
        ArrayList<String> domainList = new ArrayList();
        domainList.add(domainDnsName);
        deleteSmartCardDetails(null, domainList);
    }

    public static void deleteSmartCardDetails(Long deleteSmartCardId, ArrayList<String> domainDnsNameList) {

        try {
            List<Long> delteSmartCardIds = new ArrayList<>();

            // The domain criterion is built from the given list and, when an id is passed, also
            // matches that SMARTCARD_ID.
            Criteria cri = new Criteria(Column.getColumn("ADSSmartCardVsDomain", "DOMAIN_DNS_NAME"), domainDnsNameList.toArray(), 8);

            if (deleteSmartCardId != null) {

                cri = cri.and(new Criteria(Column.getColumn("ADSSmartCardVsDomain", "SMARTCARD_ID"), deleteSmartCardId, 0));
            }

            DataObject dataObj = CommonUtil.getPersistence().get("ADSSmartCardVsDomain", cri);
            // The loop runs over a clone so rows can be deleted from the original DataObject
            // during the loop.
            DataObject dataObjClone = (DataObject) dataObj.clone();
            Iterator iterator = dataObjClone.getRows("ADSSmartCardVsDomain");
            while (iterator.hasNext()) {

                Row smartCardRow = (Row) iterator.next();
                Long smartCardId = (Long) smartCardRow.get("SMARTCARD_ID");
                Long count = DBUtil.getCount("ADSSmartCardVsDomain", new Criteria(Column.getColumn("ADSSmartCardVsDomain", "SMARTCARD_ID"), smartCardId, 0));
                // The count comes from the database and ignores deletions still pending here. A
                // count of 1 marks the whole card for deleteSmartCardDetails(Long), which also
                // handles the trust store and the file; otherwise only this link is removed.
                // Example: a card linked to a and b, with both in the list, sees a count of 2 each
                // time, so both links are removed and the card row stays.
                if (count == 1L) {

                    delteSmartCardIds.add(smartCardId);

                } else {
                    dataObj.deleteRow(smartCardRow);
                }
            }
            // Link deletions are saved first, and whole-card deletions follow, each in its own
            // call.
            CommonUtil.getPersistence().update(dataObj);
            for (int i = 0; i < delteSmartCardIds.size(); i++) {

                deleteSmartCardDetails(delteSmartCardIds.get(i));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);

        }
    }

    public static JSONArray checkLinkeddomain(JSONObject smartCardConfig) {
        // Splits the LINKED_DOMAINS keys into domains ADSDomainHandler knows and unknown ones. The
        // known ones replace LINKED_DOMAINS in the caller's smartCardConfig, and the unknown ones
        // are returned. Example: {a, x} where only a exists leaves {a: a} in the config and
        // returns [x]. If the check fails partway, the config stays unchanged and the unknown
        // domains found so far are returned.
        JSONArray domains = new JSONArray();
        JSONObject linked = new JSONObject();
        boolean flag = true;
        try {
            JSONObject linkedDomains = (JSONObject) smartCardConfig.get("LINKED_DOMAINS");
            Iterator itr = linkedDomains.keys();
            while (itr.hasNext()) {
                String domainName = (String) itr.next();
                if (!ADSDomainHandler.checkDomainExists(domainName)) {
                    domains.put(domainName);

                } else {
                    linked.put(domainName, domainName);
                }

            }
            smartCardConfig.put("LINKED_DOMAINS", linked);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in checkLinked Domains" + e.getMessage());

        }
        return domains;

    }

    public static JSONObject addNewSmartCard(byte[] licenseFileContents, String licenseFileSHA2Sum, String certFileName, JSONObject smartCardConfig) throws Exception {

        X509Certificate x509Cert = null;
        JSONObject result = new JSONObject();
        // Nothing is stored unless SSL is enabled.
        if (!SSLHandler.isSSLEnabled()) {
            result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.alert_enable_ssl_port");
            return result;
        }
        InputStream fileContent = new ByteArrayInputStream(licenseFileContents);
        // Unknown domains are dropped from the config and reported under eSTATUS with PARAMS, and
        // processing continues while known domains remain. The warning then stays in the result,
        // and the catch below does not replace an eSTATUS that is already present.
        JSONArray checkDomain = checkLinkeddomain(smartCardConfig);
        if (checkDomain.length() >0) {
            result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.some_domains_are_not_linked");
            result.put("PARAMS", checkDomain);
            // A length of zero means no known domain remains, so there is nothing to add.
            if(JSONUtil.getJSONLength(smartCardConfig.getJSONObject("LINKED_DOMAINS")) == 0 ){
                return result;
            }
        }
        
         

        try {
           
            try {
                // javax.security.cert.X509Certificate parses the bytes. A parse error sets the
                // import-failed key before rethrowing, and getSmartCardErrorStatus treats that key
                // as fatal.
                x509Cert = X509Certificate.getInstance(licenseFileContents);
            } catch (Exception e) {
                result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.alert_root_certificate_import_failed");
                throw e;
            }
            Date expiredOn = x509Cert.getNotAfter();
            Date currentDate = new Date();

            // An expired certificate gets the expired key. If either mapping attribute is missing,
            // nothing is stored and no status is added.
            if (currentDate.before(expiredOn)) {

                if (smartCardConfig.has("CRETIFICATE_MAPPING_ATTRIBUTE") && smartCardConfig.has("AD_MAPPING_ATTRIBUTE")) {

                    // The current time in milliseconds becomes the trust-store alias for a newly
                    // stored file.
                    Long randomAliasName = System.currentTimeMillis();

                    String certificateResult = null;
                    // A file with the same SHA-2 sum that a config already references is reused,
                    // so no new file or trust-store entry is written. Otherwise the upload gets a
                    // unique name and is written and imported.
                    File existingCertificateFile = getExistingCertificateFile(licenseFileSHA2Sum);
                    if (existingCertificateFile == null) {
                        certFileName = getUnqiueSmartCardCerFileName(certFileName);
                        certificateResult = addCertificateToTrustedStore(certFileName, fileContent, randomAliasName);
                        logger.log(Level.SEVERE, "Certificate To Trusted Store is result" + certificateResult);
                    }

                    // certificateResult is read only when no existing file was found, because the
                    // short-circuit skips it otherwise.
                    if (!(existingCertificateFile != null) && !certificateResult.startsWith("success")) {
                        result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard");

                    } else {

                        // A reused file keeps its existing ALIAS_NAME, which lets
                        // deleteSmartCardDetails count the configs sharing it. randomAliasName
                        // applies only when no row names the file.
                        String fileName = (existingCertificateFile != null) ? existingCertificateFile.getName() : certFileName;
                        Long aliasName = getAliasName(fileName);
                        aliasName = (aliasName != null) ? aliasName : randomAliasName;
                        JSONObject returnStatus;
                        // Any domain that an identical config already has is reported under
                        // duplicate_entry, with the names joined by commas, and nothing is
                        // inserted.
                        returnStatus = SmartCardHandler.isConfigAlreadyPresent(x509Cert, licenseFileSHA2Sum, certFileName, smartCardConfig);

                        if (returnStatus.has("eSTATUS")) {
                            result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.duplicate_entry");
                            result.put("duplicateDomains", (returnStatus.optString("eSTATUS", null)));
                        } else {

                            addSmartCardDetails(x509Cert, smartCardConfig, fileName, aliasName);

                            // Adding the first config turns the feature on, which may change
                            // client auth and set the restart flag read just below.
                            if (!SmartCardHandler.isSmartCardEnabled()) {

                                enableDisableSmarCard(Boolean.TRUE);
                            }

                            if (isRestartRequired) {
                                result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.restart_product_for_smartcard_changes_to_reflect");
                            } else {
                                result.put("sSTATUS", "ads.admin.logon_settings.smartcard_settings.successfully_added_smartcard");
                            }
                        }
                    }
                }
            } else {

                result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.alert_root_certificate_expired");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
            if (!result.has("eSTATUS")) {
                result.put("eSTATUS", "ads.admin.logon_settings.smartcard_settings.failed_to_add_smartcard");
            }
        }
        return result;
    }

    public static JSONObject applyCertificates(ArrayList<String> productList, byte[] licenseFileContents, String licenseFileSHA2Sum, String certFileName, JSONObject smartcardConfig) {

        JSONObject statusMessage = new JSONObject();
        JSONObject status = new JSONObject();
        Properties params = new Properties();
        try { 
            // When the current product is in the list it is handled first and removed from
            // productList, which changes the caller's list.
            String currentProduct = String.valueOf(CommonUtil.getProductId());
            if (productList.contains(currentProduct)) {

                productList.remove(currentProduct);
                 // Works on a copy of the config because addNewSmartCard rewrites LINKED_DOMAINS,
                 // and the original still has to go to the other products.
                 JSONObject config = new JSONObject(smartcardConfig.toString());

                status = addNewSmartCard(licenseFileContents, licenseFileSHA2Sum, certFileName, config);
                setSmartCardErrorStatus(CommonUtil.getProductId(), status, statusMessage);
                // For an import-failed or expired result the remaining products are cleared, so
                // the local status is the only one returned.
                if (getSmartCardErrorStatus(status)) {

                    if (!productList.isEmpty()) {

                        productList.clear();
                    }
                } else if (status.has("sSTATUS")) {

                    // Each successful add increments the ADD counter of that product's usage
                    // audit.
                    addMETrackEntry(CommonUtil.getProductId(), "ADD");
                }
            }

            // Each remote product receives the certificate as URL-safe Base64, together with the
            // original config text and file name, through the ADD_SMARTCARD_CONFIG API.
            params.put("CERTIFICATE_FILE", Base64.encodeBase64URLSafeString(licenseFileContents));
            params.put("SMARTCARD_CONFIG", smartcardConfig.toString());
            params.put("CERTIFICATE_NAME", certFileName);

            for (String prodId : productList) {

                RestAPI api = new RestAPI();
                try {

                    api.execute(Long.parseLong(prodId), "ADD_SMARTCARD_CONFIG", params);
                    status = api.getResponseJSON();
                    // A fatal status from a remote product ends the loop and returns the statuses
                    // collected so far, that product's included; products after it are not called.
                    if (getSmartCardErrorStatus(status)) {
                        setSmartCardErrorStatus(Long.parseLong(prodId), status, statusMessage);
                        return statusMessage;
                    } else if (status.has("sSTATUS")) {

                        addMETrackEntry(Long.valueOf(prodId), "ADD");
                    }
                } catch (Exception e) {

                    // A REST failure stores the generic STATUS_MESSAGE from
                    // RestAPIErrorHandlerImpl on the status object, and the product's entry is
                    // still written below.
                    status.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
                }
                setSmartCardErrorStatus(Long.parseLong(prodId), status, statusMessage);
            }

        } catch (Exception e) {

            logger.log(Level.SEVERE, "error Occurred in applycertificate" + e.getMessage());
        }
        return statusMessage;
    }

    public static JSONArray formatSmartCardList(JSONArray smartCardList, JSONObject dateTimeFormat) {
        SimpleDateFormat formatter = null;
        String timeZone = null;
        String time = null;
        String formattedTime = null;
        String timeFormat = null;
        TimeZone tz = null;
        boolean isTimeZone = false;
        String timeZoneName = null;
        try {
            // Rewrites each entry's EXPIRES_ON from its EXPIRES_ON_TIME milliseconds. The pattern
            // is TIME_FORMAT, or the default SimpleDateFormat pattern when absent, and
            // TIME_ZONE_STRING applies when given; TimeZone.getTimeZone maps an unknown id to GMT.
            // The array is changed in place and also returned. An entry without EXPIRES_ON_TIME
            // makes parseLong throw, which leaves it and all later entries unformatted.
            if (dateTimeFormat.has("TIME_FORMAT")) {
                timeFormat = dateTimeFormat.optString("TIME_FORMAT", null);
                isTimeZone = timeFormat.indexOf('z') > 0;
                formatter = new SimpleDateFormat(timeFormat);

            } else {
                formatter = new SimpleDateFormat();
            }
            if (dateTimeFormat.has("TIME_ZONE_STRING")) {
                timeZone = dateTimeFormat.optString("TIME_ZONE_STRING", null);
                tz = TimeZone.getTimeZone(timeZone);
                formatter.setTimeZone(tz);

            }
            for (int i = 0; i < smartCardList.length(); i++) {

                time = smartCardList.getJSONObject(i).optString("EXPIRES_ON_TIME", null);
                formattedTime = formatter.format(new Date(Long.parseLong(time)));

                smartCardList.getJSONObject(i).put("EXPIRES_ON", formattedTime);
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "Error Occured" + e.getMessage());

        }
        return smartCardList;
    }

    public static JSONObject getSmartCardTableData(Long prodId, JSONObject requestParames) throws Exception {
        Properties param = new Properties();
        JSONObject result = new JSONObject();
        try {
            RestAPI api = new RestAPI();
            try {

                // Asks product prodId for its table rows through GET_SMARTCARD_TABLE_CONFIG,
                // passing PAGE (default 1) and any non-empty search strings. An empty reply is
                // turned into an exception, so the caller gets IS_RUNNING false and the generic
                // REST error message.
                param.put("PAGE", (requestParames.has("PAGE") ? requestParames.getInt("PAGE") : 1));
                if (requestParames.has("SEARCH_CERTIFICATE") && !requestParames.optString("SEARCH_CERTIFICATE").isEmpty()) {
                    param.put("SEARCH_CERTIFICATE", requestParames.optString("SEARCH_CERTIFICATE", null));
                }

                if (requestParames.has("SEARCH_LINKED_DOMAINS") && !requestParames.optString("SEARCH_LINKED_DOMAINS").isEmpty()) {
                    param.put("SEARCH_LINKED_DOMAINS", requestParames.optString("SEARCH_LINKED_DOMAINS", null));
                }
                api.execute(prodId, "GET_SMARTCARD_TABLE_CONFIG", param);
                result = api.getResponseJSON();
                if (result == null || !(result.length() != 0)) {

                    throw new Exception("result from product" + CommonUtil.getProductDisplayName(prodId) + "is null");
                }

            } catch (Exception e) {

                result.put("IS_RUNNING", false);
                result.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
                logger.log(Level.SEVERE, "Error Occured On getting Table config  " + CommonUtil.getProductTagName(prodId));
            }
        } catch (Exception e) {

            result.put("eSTATUS", "ads.ssl_tool.message.unexpected_error");
            logger.log(Level.SEVERE, "Error Occured On " + CommonUtil.getProductTagName());

        }
        return result;
    }

    public static JSONObject updateIntegratedProductSmartcard(Long prodId, JSONObject smartCardConfig) throws Exception {
        Properties param = new Properties();
        JSONObject result = new JSONObject();
        try {
            RestAPI api = new RestAPI();
            try {
                // Sends the whole config object under the UDPATE_SMARTCARD_CONFIG key to the
                // UPDATE_SMARTCARD API of prodId and returns its JSON reply. A REST failure
                // returns eSTATUS with the generic error message instead.
                param.put("UDPATE_SMARTCARD_CONFIG", smartCardConfig);
                api.execute(prodId, "UPDATE_SMARTCARD", param);
                result = api.getResponseJSON();

            } catch (Exception e) {

                result.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
                logger.log(Level.SEVERE, "Error Occured On Updating SmartCard On " + CommonUtil.getProductName(String.valueOf(prodId)));
            }
        } catch (Exception e) {

            result.put("eSTATUS", "ads.ssl_tool.message.unexpected_error");
            logger.log(Level.SEVERE, "Error Occured On " + CommonUtil.getProductTagName());

        }
        return result;
    }

    public static JSONObject deleteIntegratedProductSmartcard(Long prodId, Long smartCardId) throws Exception {
        Properties param = new Properties();
        JSONObject result = new JSONObject();
        try {
            RestAPI api = new RestAPI();
            try {
                // Same pattern for DELETE_SMARTCARD, sending only the SMARTCARD_ID.
                param.put("SMARTCARD_ID", smartCardId);
                api.execute(prodId, "DELETE_SMARTCARD", param);
                result = api.getResponseJSON();

            } catch (Exception e) {

                result.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
                logger.log(Level.SEVERE, "Error Occured On Updating SmartCard On " + CommonUtil.getProductDisplayName(prodId));
            }
        } catch (Exception e) {

            result.put("eSTATUS", "ads.ssl_tool.message.unexpected_error");
            logger.log(Level.SEVERE, "Error Occured On " + CommonUtil.getProductTagName());

        }
        return result;
    }

    public static JSONObject enableDisableIntegratedProductSmartCard(Long prodId, Long smartCardId, Boolean isEnabled) throws Exception {
        Properties param = new Properties();
        JSONObject result = new JSONObject();
        try {
            RestAPI api = new RestAPI();
            try {
                // Same pattern for ENABLE_DISABLE_SMARTCARD, sending the id and the flag.
                param.put("SMARTCARD_ID", smartCardId);
                param.put("IS_ENABLED", isEnabled);
                api.execute(prodId, "ENABLE_DISABLE_SMARTCARD", param);
                result = api.getResponseJSON();

            } catch (Exception e) {

                result.put("eSTATUS", new RestAPIErrorHandlerImpl().getErrorProperties("00000002").getProperty("STATUS_MESSAGE"));
                logger.log(Level.SEVERE, "Error Occured On Updating SmartCard On " + CommonUtil.getProductName(String.valueOf(prodId)));
            }
        } catch (Exception e) {

            result.put("eSTATUS", "ads.ssl_tool.message.unexpected_error");
            logger.log(Level.SEVERE, "Error Occured On " + CommonUtil.getProductTagName());

        }
        return result;
    }

    public static void getIntegratedProductsSmartCardConfig(JSONObject smartCardDetails, JSONObject dateFormat) throws JSONException {

        // Fills smartCardDetails in place. SMARTCARD_PRODUCTS lists this product first, followed
        // on a parent product by each product from getSmartCardProducts, and
        // INTEGRATED_PRODUCT_DETAILS holds the reply of each reachable product. IS_ENABLED is
        // always false in these entries. smartCardDetails must already hold SMARTCARD_LIST, or
        // getJSONArray throws the declared JSONException.
        JSONObject result = new JSONObject();
        JSONArray productDetails = new JSONArray();
        JSONArray smartCardProducts = new JSONArray();
        JSONObject detail = new JSONObject();
        detail.put("IS_ENABLED", false);
        detail.put("ID", CommonUtil.getProductTagName());
        detail.put("PRODUCT_ID", CommonUtil.getProductId());
        detail.put("DISPLAY_NAME", CommonUtil.getProductDisplayName());
        detail.put("IS_SSL_ENABLED", SSLHandler.isSSLEnabled());
        detail.put("IS_RUNNING", true);
        smartCardProducts.put(detail);
        // Only a parent product queries other products. Otherwise SMARTCARD_PRODUCTS holds just
        // this product and INTEGRATED_PRODUCT_DETAILS stays empty.
        if (CommonUtil.isParentProduct()) {

            ArrayList<Long> productList = getSmartCardProducts();
            // The local product is already described above, so it is removed before the REST
            // calls.
            if (productList.contains(CommonUtil.getProductId())) {

                productList.remove(CommonUtil.getProductId());
            }
            RestAPI api = new RestAPI();
            Properties params = new Properties();
            for (Long prodId : productList) {

                JSONObject details = new JSONObject();
                details.put("IS_ENABLED", false);
                details.put("ID", CommonUtil.getProductTagName(prodId));
                details.put("PRODUCT_ID", prodId);
                details.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(prodId));
                try {

                    // One RestAPI and an empty parameter set serve every product. An empty reply
                    // or an authorization failure is thrown, so the catch marks the product as not
                    // running with a server_down or user_not_authorized description.
                    api.execute(prodId, "GET_SMARTCARD_CONFIG", params);
                    result = api.getResponseJSON();

                    if (result == null || !(result.length() != 0)) {

                        throw new Exception("result from product" + CommonUtil.getProductDisplayName(prodId) + "is null");
                    }
                    if (RestAPIUtil.isAuthorizationFailed(result)) {

                        throw new Exception("USER_NOT_AUTHORIZED");

                    }
                    productDetails.put(result);
                    // IS_SSL_ENABLED defaults to false when the reply leaves it out.
                    details.put("IS_SSL_ENABLED", result.has("IS_SSL_ENABLED") ? result.getBoolean("IS_SSL_ENABLED") : false);
                    details.put("IS_RUNNING", true);
                    smartCardProducts.put(details);
                } catch (Exception e) {

                    details.put("IS_SSL_ENABLED", false);
                    details.put("IS_RUNNING", false);
                    details.put("DESCRIPTION", "ads.admin.integration_settings.server_down");
                    if (e.getMessage().equals("USER_NOT_AUTHORIZED")) {

                        details.put("DESCRIPTION", "ads.restapi.error.user_not_authorized");
                    }

                    smartCardProducts.put(details);
                    logger.log(Level.SEVERE, "Error Occured On fetching Data From " + CommonUtil.getProductTagName(prodId));
                }
            }
        }
        // This product's list and each integrated product's list are formatted with the same
        // dateFormat. A reply without SMARTCARD_LIST gets an empty array.
        JSONArray smartCardList = formatSmartCardList(smartCardDetails.getJSONArray("SMARTCARD_LIST"), dateFormat);
        smartCardDetails.put("SMARTCARD_LIST", smartCardList);

        for (int j = 0; j < productDetails.length(); j++) {

            smartCardList = (productDetails.getJSONObject(j).has("SMARTCARD_LIST")) ? productDetails.getJSONObject(j).getJSONArray("SMARTCARD_LIST") : new JSONArray();
            smartCardList = formatSmartCardList(smartCardList, dateFormat);
            productDetails.getJSONObject(j).put("SMARTCARD_LIST", smartCardList);

        }
        smartCardDetails.put("SMARTCARD_PRODUCTS", smartCardProducts);
        smartCardDetails.put("INTEGRATED_PRODUCT_DETAILS", productDetails);

    }

    public static ArrayList<Long> getSmartCardProducts() {

        ArrayList<Long> supportedProducts = new ArrayList<>();
        try {
            JSONObject prodDetails = new JSONObject();
            // Reads ADSProducts rows chosen by a criterion on the current product id and sorted by
            // PRIORITY_ID. A product is kept only when it is enabled in the CENTRALIZED_SCA
            // feature map and its REST layer has UPDATE_SMARTCARD. Nothing is kept unless
            // ADSProductDetails rows came back too, and an error returns the products gathered so
            // far.
            Long currentProductId = CommonUtil.getProductId();
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), currentProductId, 1);
            DataObject obj = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"ADSProductDetails", "ADSProducts"}), c);
            obj.sortRows("ADSProducts", new SortColumn[]{new SortColumn(new Column("ADSProducts", "PRIORITY_ID"), true)});
            if (obj.containsTable("ADSProductDetails")) {
                JSONObject featuredProducts = FeatureUtil.getFeatures("CENTRALIZED_SCA");
                Iterator it = obj.getRows("ADSProducts");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Long productId = (Long) r.get("PRODUCT_ID");
                    // The feature map is keyed by product id as text, and the product's entry must
                    // have IS_ENABLED true.
                    if (featuredProducts.has(String.valueOf(productId)) && featuredProducts.getJSONObject(String.valueOf(productId)).optBoolean("IS_ENABLED")) {

                        if (RestAPIUtil.checkApiExists(productId, "UPDATE_SMARTCARD")) {

                            supportedProducts.add(productId);

                        }
                    }
                }
            }

        } catch (Exception e) {

            logger.log(Level.SEVERE, " exception in getSmartCardProducts", e);
        }
        return supportedProducts;
    }

    public static JSONObject enableIntegratedProductSmartCard(Long prodId, JSONObject data) {

        Properties param = new Properties();
        JSONObject result = new JSONObject();
        try {

            // Forwards IS_ENABLED as text to ENABLE_DISABLE_SMARTCARD_CONFIG on prodId. Every
            // error leaves the returned object empty.
            param.put("IS_ENABLED", data.optString("IS_ENABLED", null));

            RestAPI api = new RestAPI();
            try {

                api.execute(prodId, "ENABLE_DISABLE_SMARTCARD_CONFIG", param);
                result = api.getResponseJSON();
            } catch (Exception e) {
            }

        } catch (Exception e) {
        }
        return result;

    }

    public static void addMETrackEntry(Long productId, String type) {

        try {

            // Keeps a counter per product for each event type in the current product's
            // SMARTCARD_AUTHENTICATION audit. Example: audit {"5":{"ADD":2}} with a call (5,
            // "ADD") stores 3; a call for product 7 adds {"7":{"ADD":1}}.
            JSONObject auditData = FeatureUtil.getFeatureAudit(CommonUtil.getProductId(), "SMARTCARD_AUTHENTICATION");
            Long count = null;
            if (auditData.has(String.valueOf(productId))) {
                JSONObject auditValue = auditData.getJSONObject(String.valueOf(productId));
                if (auditValue.has(type)) {
                    count = auditValue.getLong(type);
                    auditValue.put(type, ++count);
                } else {
                    auditValue.put(type, 1L);
                }
                auditData.put(String.valueOf(productId), auditValue);
            } else {

                JSONObject auditCount = new JSONObject();
                auditCount.put(type, 1L);
                auditData.put(String.valueOf(productId), auditCount);

            }
            FeatureUtil.addFeatureAudit(CommonUtil.getProductId(), "SMARTCARD_AUTHENTICATION", auditData);

        } catch (Exception e) {

            logger.log(Level.SEVERE, "error in addMeTrack " + e.getMessage());
        }
    }

    public static String getSmartCardAuditData() {
        String response = "";
        try {

            // Reads this feature's audits and takes the entry under this product's tag name, a
            // JSON string of counters keyed by product id. Each counter object is re-keyed by that
            // product's tag name, and ids without a tag name are skipped. This product's entry
            // always gets the live IS_ENABLED and is created if missing. The result is "NA" when
            // no audit exists, "{}" when none sits under this tag, and "" on error, for example a
            // non-numeric key.
            JSONObject smartCardAudit = FeatureUtil.getAllFeatureAudit("SMARTCARD_AUTHENTICATION");
            JSONObject featureAudit = new JSONObject();
            if (smartCardAudit.has(CommonUtil.getProductTagName())) {
                JSONObject audit = new JSONObject(smartCardAudit.optString(CommonUtil.getProductTagName(), (new JSONObject()).toString()));
                Iterator keys = audit.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (audit.get(key) instanceof JSONObject && CommonUtil.getProductTagName(Long.valueOf(Long.parseLong(key))) != null) {
                        if (key.equals(String.valueOf(CommonUtil.getProductId()))) {
                            audit.getJSONObject(key).put("IS_ENABLED", SmartCardHandler.isSmartCardEnabled());
                        }
                        featureAudit.put(CommonUtil.getProductTagName(Long.valueOf(Long.parseLong(key))), audit.getJSONObject(key));
                    }
                }
                if (featureAudit.has(CommonUtil.getProductTagName())) {

                    featureAudit.getJSONObject(CommonUtil.getProductTagName()).put("IS_ENABLED", SmartCardHandler.isSmartCardEnabled());

                } else {
                    JSONObject auditValue = new JSONObject();
                    auditValue.put("IS_ENABLED", SmartCardHandler.isSmartCardEnabled());
                    featureAudit.put(CommonUtil.getProductTagName(), auditValue);
                }
            }
            if (smartCardAudit.length() > 0) {
                response = featureAudit.toString();
            } else {
                response = "NA";
            }
            logger.log(Level.SEVERE, "SMARTCARD CONFIG AUDIT: " + featureAudit.toString());
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e.getMessage());
        }
        return response;
    }

    public static void setSmartCardErrorStatus(Long prodId, JSONObject status, JSONObject statusMessage) {
        try {
            // Stores a status under the product's display name whether or not it is an error. A
            // second call for the same product replaces the first.
            statusMessage.put(CommonUtil.getProductDisplayName(prodId), status);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public static boolean getSmartCardErrorStatus(JSONObject status) {
        boolean flag = false;
        try {
            // Only the import-failed and expired keys count as fatal. Other eSTATUS values, such
            // as duplicate_entry, return false, so callers carry on with the next product.
            if (status.has("eSTATUS")) {
                ArrayList<String> errorMsgs = new ArrayList<String>();
                errorMsgs.add("ads.admin.logon_settings.smartcard_settings.alert_root_certificate_import_failed");
                errorMsgs.add("ads.admin.logon_settings.smartcard_settings.alert_root_certificate_expired");
                flag = errorMsgs.contains(status.optString("eSTATUS", null));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error getSmartCardErrorStatus" + e.getMessage());
        }
        return flag;
    }
 private static void checkFeatureStatus(){
        // Turns the feature on when the SMART_CARD_STATUS product parameter is "true" in any case,
        // then removes the parameter so this happens once. Any other value leaves both untouched.
        String smartCardStatus = CommonUtil.getProductParamValue("SMART_CARD_STATUS");
        if(smartCardStatus != null && smartCardStatus.equalsIgnoreCase("true")){
            FeatureUtil.setProductFeatureStatus("SMARTCARD_AUTHENTICATION", true);
            CommonUtil.removeProductParam(CommonUtil.getProductId(), "SMART_CARD_STATUS");
        }
    }

public static JSONObject isConfigAlreadyPresent(JSONObject smartCardConfig) {
        JSONObject returnStatus = new JSONObject();
        try {
            // Checks a stored config: it hashes the file named by CERTIFICATE_FILE_NAME in the
            // backup directory and takes CERTIFICATE_NAME and CA_DN from the config. Duplicate
            // domains are joined with commas into eSTATUS. An empty object means no duplicate, and
            // any error, such as a missing key, also returns an empty object.
            String certificateDirectory = System.getProperty("server.dir") + File.separator + certificateBackupLocation;
            String fileName = smartCardConfig.getString("CERTIFICATE_FILE_NAME");
            File file = FileUtils.getFile(certificateDirectory, fileName);
            String fileSHA2 = CipherUtil.getSHA2Sum(file);
            String certName = smartCardConfig.getString("CERTIFICATE_NAME");
            String caName = smartCardConfig.getString("CA_DN");
            List<String> duplicateDomains = isConfigAlreadyPresent(certName, caName, fileSHA2, fileName, smartCardConfig);
            if (!duplicateDomains.isEmpty()) {
                returnStatus.put("eSTATUS", StringUtils.join(duplicateDomains, ','));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error checkIfDuplicateEntry: " + e.getMessage());
        }
        return returnStatus;
    }
    
    public static JSONObject isConfigAlreadyPresent(X509Certificate x509Cert,String licenseFileSHA2Sum, String fileName,JSONObject smartCardConfig) {
        JSONObject returnStatus = new JSONObject();
        try {
            // Derives the certificate name and CA_DN from the certificate exactly as
            // addSmartCardDetails stores them, so the comparison matches stored rows.
            String caName = x509Cert.getSubjectDN().getName();
            LdapName ldapName = new LdapName(caName);
            String certName = ldapName.getRdn(ldapName.size() - 1).getValue().toString();
            List<String> duplicateDomains = isConfigAlreadyPresent(certName, caName, licenseFileSHA2Sum, fileName, smartCardConfig);
            if (!duplicateDomains.isEmpty()) {
                returnStatus.put("eSTATUS", StringUtils.join(duplicateDomains, ','));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error checkIfDuplicateEntry: " + e.getMessage());
        }
        return returnStatus;
    }

    public static ArrayList isConfigAlreadyPresent(String certName, String caName, String licenseFileSHA2sum, String fileName, JSONObject smartCardConfig) throws Exception {
        // Returns the linked domains for which an existing config matches every compared field:
        // both mapping attributes, file name, certificate name, CA_DN, and the OCSP name and port
        // when the new config sets them. The check runs only when some file in the backup
        // directory has the given SHA-2 sum; otherwise the list is empty. If several files share
        // that sum, the same domain can be listed more than once.
        String certificateDirectory = System.getProperty("server.dir") + File.separator + certificateBackupLocation;
        ArrayList<String> duplicateDomains = new ArrayList<>();
        if (new File(certificateDirectory).exists()) {
            Iterator it = FileUtils.iterateFiles(new File(certificateDirectory), null, false);
            while (it.hasNext()) {
                File file = (File) it.next();
                String fileSHA2 = CipherUtil.getSHA2Sum(file);
                if (fileSHA2.equalsIgnoreCase(licenseFileSHA2sum)) {
                    JSONObject linkedDomains = (JSONObject) smartCardConfig.get("LINKED_DOMAINS");
                    String ocspServerName = smartCardConfig.has("OCSP_SERVER_NAME") ? smartCardConfig.getString("OCSP_SERVER_NAME")
                            : null;
                    Integer ocspServerPort = smartCardConfig.has("OCSP_SERVER_PORT")
                            ? smartCardConfig.getInt("OCSP_SERVER_PORT")
                            : null;

                    Criteria criteria = new Criteria(
                            Column.getColumn("ADSSmartCardDetails", "CRETIFICATE_MAPPING_ATTRIBUTE"),
                            smartCardConfig.getString("CRETIFICATE_MAPPING_ATTRIBUTE"), 0);
                    criteria = criteria
                            .and(new Criteria(Column.getColumn("ADSSmartCardDetails", "AD_MAPPING_ATTRIBUTE"),
                                    smartCardConfig.getString("AD_MAPPING_ATTRIBUTE"), 0));
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_FILE_NAME"),
                            fileName, 0));
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSSmartCardDetails", "CERTIFICATE_NAME"),
                            certName, 0));
                    criteria = criteria.and(
                            new Criteria(Column.getColumn("ADSSmartCardDetails", "CA_DN"), caName, 0));

                    // When a smartcard ID is given, the config itself is not treated as a duplicate.
                    if (smartCardConfig.has("SMARTCARD_ID")) {
                        criteria = criteria.and(
                                new Criteria(Column.getColumn("ADSSmartCardDetails", "SMARTCARD_ID"),
                                        Long.valueOf(smartCardConfig.optLong("SMARTCARD_ID")), 1));
                    }

                    if (ocspServerName != null) {
                        criteria = criteria.and(
                                new Criteria(Column.getColumn("ADSSmartCardDetails", "OCSP_SERVER_NAME"), ocspServerName, 0));
                    }
                    if (ocspServerPort != null) {
                        criteria = criteria.and(new Criteria(Column.getColumn("ADSSmartCardDetails", "OCSP_SERVER_PORT"),
                                ocspServerPort, 0));
                    }
                    // Each domain is queried on its own, adding a one-element array on
                    // DOMAIN_DNS_NAME to the shared criterion, so a hit shows that this domain is
                    // linked to a matching config.
                    Iterator itr = linkedDomains.keys();
                    while (itr.hasNext()) {
                        List<String> domainName = new ArrayList<>();
                        domainName.add((String) itr.next());
                        Criteria currentCriteria = criteria;
                        currentCriteria = currentCriteria.and(new Criteria(Column.getColumn("ADSSmartCardVsDomain", "DOMAIN_DNS_NAME"),
                                domainName.toArray(), 8));
                        ArrayList<String> tableList = new ArrayList<>();
                        tableList.add("ADSSmartCardDetails");
                        tableList.add("ADSSmartCardVsDomain");
                        DataObject dobj = CommonUtil.getPersistence().get(tableList, currentCriteria);
                        // A domain counts as a duplicate only when the result holds rows from both
                        // tables.
                        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSSmartCardDetails")
                                && dobj.containsTable("ADSSmartCardVsDomain")) {
                            duplicateDomains.add(domainName.get(0));
                        }
                    }
                }
            }
        }
        return duplicateDomains;
    }
    public static void disableSmartCard() {

        try {
            // Turns the feature off, which sets client auth to "false", and only when that
            // succeeds calls enableDisableSmartCardConfig(false). The configs and their files stay
            // in place.
            if (enableDisableSmarCard(Boolean.FALSE)) {
                enableDisableSmartCardConfig(Boolean.FALSE);
            }
        } catch (Exception e) {

            logger.log(Level.SEVERE, "", e);
        }
    }
    
        public static JSONArray getDomainList() {
        JSONArray domainList = new JSONArray();
        try {
            // Lists the domains visible to the logged-in user as selector entries with IS_ENABLED
            // false and the domain name as ID. The display name is DOMAIN_DISPLAY_NAME, falling
            // back to DOMAIN_DNS_NAME.
            JSONArray domainDetails = ADSDomainHandler.getAllDomainDetails(UserHandler.getLoginId());
            for (int i = 0; i < domainDetails.length(); i++) {
                JSONObject domDetails = domainDetails.getJSONObject(i);
                JSONObject details = new JSONObject();
                details.put("IS_ENABLED", false);
                details.put("ID", domDetails.optString("DOMAIN_NAME", null));
                details.put("DOMAIN_DNS_NAME", domDetails.optString("DOMAIN_DNS_NAME", null));
                String displayName = domDetails.optString("DOMAIN_DISPLAY_NAME", domDetails.optString("DOMAIN_DNS_NAME", null));
                details.put("DISPLAY_NAME", displayName);
                domainList.put(details);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
        return domainList;
    }
}

package com.calvodex.ads.fw.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.me.tools.zcutil.ZCUtil;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;

/**
 * Default product hooks used by the framework; products subclass it and override what differs.
 */
public class ProductDataProvider {
    private static Logger logger = Logger.getLogger("ADSLogger");

    public String getCustomerID(){
        ZCUtil ZCUtil = new ZCUtil();
        return ZCUtil.getCreatorId();
    }

    /**
     * Subject fields of the SAML signing certificate. If a put fails, the fields set so far are
     * returned.
     */
    public JSONObject getSAMLCertConfigDetails(){
        JSONObject certDetails = new JSONObject();
        try{
            certDetails.put("CN", CommonUtil.getProductTagName());
            certDetails.put("ORGANIZATIONALUNIT","SSO");
            certDetails.put("ORGANIZATION","ExampleCorp");
            certDetails.put("CITY","Exampleville");
            certDetails.put("STATE","EX");
            certDetails.put("COUNTRYCODE","XX");
            certDetails.put("VALIDITY",1);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "error in getting certDetails "+e.getMessage());
        }
        return certDetails;
    }

    public String getProductAccessUrl() {
    	// Same as getProductAccessUrl(false): the reverse proxy is not excluded.
    	return this.getProductAccessUrl(false);
    }

    public String getProductAccessUrl(boolean excludeReverseProxy) {
        return CommonUtil.getProductAccessUrl(excludeReverseProxy);
    }

    public JSONObject getDefaultAdminCredentials(){
        // getAllDefaultAccounts reads these keys, so keep the names in step.
        JSONObject credentials = new JSONObject();
        try {
            credentials.put("ADMIN_USER_NAME", "admin");
            credentials.put("SERVICE_NAME", "System");
            credentials.put("DEFAULT_PASSWORD", "admin");
            credentials.put("DOMAIN_NAME", ADSAuthenticator.ADS_AUTHENTICATION);
        }catch(Exception e){
            logger.log(Level.INFO, "error in getting getDefaultAdminCredentials "+e.getMessage());
        }
        return credentials;
    }

    public JSONObject getOfflineDefaultAdminCredentials()
    {
        JSONObject data = new JSONObject();
        try{
            data.put("SALT", "12345678");
            data.put("PASSWORD", "Ok9/TiU3MyTL9WXKngktTV==");
            data.put("DEFAULT_PASSWORD_ID", "1");
        }catch(Exception e){
            logger.log(Level.INFO, "error in getting getOfflineDefaultAdminCredentials "+e.getMessage());
        }
        return data;
    }

    public String getAllAdminsMailAddress(){
        // No addresses here; callers get null, not an empty string.
        return null;
    }
    
    public Locale getAdminLocale(){
        // en_US is kept when the admin account or its locale cannot be read.
        Locale locale = new Locale("en","US");
    	try {
            Long adminId = AuthUtil.getUserId("admin", CommonUtil.getApplicationDomainName());
            locale = I18NUtil.getLocale(I18NUtil.getLocaleId(adminId));
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return locale;
    }

    /**
     * Whether the account holds the Admin role (AaaAuthorizedRole) for the default service. An
     * unknown account or a failed read counts as not admin.
     */
    public boolean isAdminUser(String loginName, String domainName) {
        try {
            DataObject accountDO = com.adventnet.authentication.util.AuthDBUtil.getAccountDO(loginName, com.adventnet.authentication.util.AuthDBUtil.DEFAULT_SERVICE, domainName);
            return accountDO != null && !accountDO.isEmpty() && com.adventnet.authentication.util.AuthDBUtil.getAuthorizedRoles(accountDO).contains("Admin");
        } catch (Exception e) {
            logger.log(Level.INFO, "error in checking admin role of " + loginName, e);
            return false;
        }
    }

    /**
     * Whether logins of the account are held back until the admin completes security actions.
     * Products that hold logins back override this; here no login is held back.
     */
    public boolean isAccessRestricted(String loginName, String domainName) {
        return false;
    }

    /** Whether the domain is the product's own (application) authentication domain. */
    public boolean isApplicationDomain(String domainName) {
        return domainName != null && domainName.equalsIgnoreCase(CommonUtil.getApplicationDomainName());
    }

    /**
     * The default accounts with their default password: USER_NAME, SERVICE_NAME, DOMAIN_NAME,
     * DEFAULT_PASSWORD, IS_DEFAULT_ADMIN, FORCE_LOGIN_CHANGE_PASSWORD_ENABLED. Only the default
     * admin here; products with more default accounts override this.
     */
    public JSONArray getAllDefaultAccounts() {
        JSONArray defaultAccounts = new JSONArray();
        JSONObject adminCredentials = getDefaultAdminCredentials();
        JSONObject account = new JSONObject();
        account.put("USER_NAME", adminCredentials.optString("ADMIN_USER_NAME"));
        account.put("SERVICE_NAME", adminCredentials.optString("SERVICE_NAME"));
        account.put("DOMAIN_NAME", adminCredentials.optString("DOMAIN_NAME"));
        account.put("DEFAULT_PASSWORD", adminCredentials.optString("DEFAULT_PASSWORD"));
        account.put("IS_DEFAULT_ADMIN", true);
        account.put("FORCE_LOGIN_CHANGE_PASSWORD_ENABLED", true);
        defaultAccounts.put(account);
        return defaultAccounts;
    }

    /** Whether the product takes part in the centralized robo update; products that do override this. */
    public boolean isCentralizedRUSupported() {
        return false;
    }

    /** Issuer shown in the authenticator app for the TOTP account: the product name. */
    public String getTOTPIssuerName() {
        return CommonUtil.getProductName();
    }

    /**
     * TOTP account name from the format's macros: %userName%, %domainDNSName%, %domainFlatName%,
     * their %caps...% upper case forms and %@% for "@".
     */
    public String getTOTPAccountName(String loginName, String domainName, String accountNameFormat) throws Exception {
        // The application domain is its own flat name, and a domain without a known flat name
        // falls back to the DNS name. A null loginName or domainName throws.
        String domainFlatName = isApplicationDomain(domainName) ? domainName : ADSDomainHandler.getDomainFlatName(domainName);
        if (domainFlatName == null) {
            domainFlatName = domainName;
        }
        String accountName = accountNameFormat;
        accountName = accountName.replace("%capsUserName%", loginName.toUpperCase());
        accountName = accountName.replace("%capsDomainDNSName%", domainName.toUpperCase());
        accountName = accountName.replace("%capsDomainFlatName%", domainFlatName.toUpperCase());
        accountName = accountName.replace("%userName%", loginName);
        accountName = accountName.replace("%domainDNSName%", domainName);
        accountName = accountName.replace("%domainFlatName%", domainFlatName);
        accountName = accountName.replace("%@%", "@");
        return accountName;
    }

    /**
     * Whether backup and restore support the database in use: DB_SUPPORTED, and ERROR_KEY when
     * not. Every database is supported here; products with limits override this.
     */
    public JSONObject isDBSupported() {
        JSONObject dbData = new JSONObject();
        dbData.put("DB_SUPPORTED", true);
        return dbData;
    }

    /**
     * The HTTP connector (WebServer) of server.xml as its attributes: the HTTP port, redirecting to
     * the HTTPS port, with the same thread and timeout settings as the HTTPS connector.
     */
    public JSONObject getWebServerConnector(String httpPort, String httpsPort) {
        // All values are strings as written to server.xml. connectionTimeout is 20000 ms, and
        // relaxedQueryChars is a single backslash.
        JSONObject conRow = new JSONObject();
        conRow.put("port", httpPort);
        conRow.put("name", "WebServer");
        conRow.put("maxThreads", "150");
        conRow.put("minSpareThreads", "25");
        conRow.put("maxSpareThreads", "75");
        conRow.put("enableLookups", "false");
        conRow.put("redirectPort", httpsPort);
        conRow.put("acceptCount", "100");
        conRow.put("debug", "0");
        conRow.put("connectionTimeout", "20000");
        conRow.put("disableUploadTimeout", "true");
        conRow.put("relaxedQueryChars", "\\");
        return conRow;
    }

    /**
     * Adds the product's own attributes to a server.xml connector row. The framework adds none;
     * products with their own settings (e.g. compression) override this.
     */
    public void updateConnectionRow(JSONObject conRow) {
    }

    /**
     * The access URL configured for this product, used to rebuild the URL of a forwarded request;
     * null when none is configured. Products behind their own proxy override this.
     */
    public java.net.URL getProxyURL() {
        try {
            String accessUrl = CommonUtil.getAccessUrlAsString();
            if (accessUrl != null && !accessUrl.isEmpty()) {
                // A malformed URL is logged and gives null.
                return new java.net.URL(accessUrl);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "error in getting proxy url "+e.getMessage());
        }
        return null;
    }

    /**
     * Path, below the product's URL, of the page the OAuth settings flow returns to with its
     * result; the product's home page ("") unless a product overrides it.
     */
    public String getOAuthRefereURLPath() {
        return "";
    }

    /**
     * Role ids delegated to the user of the request; the framework knows of none, products that
     * delegate roles override this.
     */
    public JSONArray getUserDelegatedRoles(javax.servlet.http.HttpServletRequest request) {
        return new JSONArray();
    }

    /**
     * Gives every ADSSecretKeys row a new random 32-character value (cold start); the old value is
     * kept in ADSSecretKeysHistory. Products that keep values encrypted with a key override this.
     */
    public void regenerateADSSecretKeys() {
        // Each old value is written to history in its own add before it changes, while the new
        // values go out in one update at the end. A failure in that update leaves history rows for
        // values that were not replaced.
        try {
            String tableName = "ADSSecretKeys";
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            Iterator rows = dataObject.getRows(tableName);
            while (rows.hasNext()) {
                Row secretKeyRow = (Row) rows.next();
                Row historyRow = new Row("ADSSecretKeysHistory");
                historyRow.set("SECRET_KEY", secretKeyRow.get("SECRET_KEY"));
                historyRow.set("SECRET_VALUE", secretKeyRow.get("SECRET_VALUE"));
                historyRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
                DataObject historyDO = new WritableDataObject();
                historyDO.addRow(historyRow);
                CommonUtil.getPersistence().add(historyDO);
                secretKeyRow.set("SECRET_VALUE", StringUtil.generateRandomString(32));
                dataObject.updateRow(secretKeyRow);
            }
            CommonUtil.getPersistence().update(dataObject);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "error in regenerating ADS secret keys " + e.getMessage(), e);
        }
    }

    /**
     * Archive password of a database backup for the given operation (BACKUP or RESTORE): the
     * password kept by the configured backup password provider.
     */
    public String getDBBackupPassword(String backupFileName, String operation) throws Exception {
        // The provider needs a public no-arg constructor and a no-arg getPassword returning
        // String; backupFileName and operation are not passed to it.
        Class providerClass = Class.forName(com.calvodex.ads.fw.db.backup.BackUpRestoreHandler.getPasswordProvider());
        java.lang.reflect.Method method = providerClass.getMethod("getPassword");
        return (String) method.invoke(providerClass.newInstance());
    }
}

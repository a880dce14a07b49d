/*
 * Stores OAuth 2 credentials in three linked tables (base credential, OAuth token row,
 * client-details row), loads them back as Oauth2Credentials, and drives their token lifecycle.
 * Token requests go through a consumer implementation chosen by name and an execution
 * implementation looked up from ObjectFactory. The authorization-code flow has two halves.
 * getAuthorizationInfo builds the provider URL and stores a state row holding the auth details.
 * fetchAndGetCredentialObject later finds that row by the returned state, exchanges the code,
 * validates and saves the credential, and writes the outcome back to the state row. Every token
 * response passes through updateToken, which settles expiry values that arrive in seconds or
 * milliseconds and persists non-temporary credentials.
 */
package com.calvodex.ads.fw.common.credentials.handler.types;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialConstants;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialConsumerInterface;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialExecutionInterface;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Oath2CredentialHandler extends BaseCredentialHandler {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(Oath2CredentialHandler.class.getName());
    /**
     * Shared by getInstance: the credentialType passed on the first call fixes the instance, and
     * later calls return that same object whatever type they pass. Callers that go through
     * getInstance therefore also share the lock taken by the synchronized renewCredential methods.
     */
    private static Oath2CredentialHandler instance = null;
    /**
     * Used as the default rotation FREQUENCY and as the offset added to the current time for
     * VALIDITY when a credential has no refresh-token expiry.
     */
    protected static Long DAYS_15 = 1296000000l; //Epoch Time Of 15 Days In Milli Seconds
    /**
     * Factor between seconds and milliseconds in the expiry arithmetic of getTokenExpiryTime and
     * updateToken.
     */
    protected static Long MILLIS = 1000l;
    protected static String ACCESS_KEY = "ACCESS_KEY";
    /**
     * Key that updateOauthClientDetails puts into the details map to carry the id of a custom
     * client row to delete; updateCredential removes it before the map is written, so it never
     * reaches a column.
     */
    protected static String CLEAR_CUSTOM_CREDENTIAL = "CLEAR_CUSTOM_CREDENTIAL";
    /**
     * Provider error values that fetchAndGetCredentialObject compares with the request's error and
     * replaces with message keys; any other error value is stored unchanged.
     */
    protected static String OAUTH_APP_BLOCKED = "OAUTH_APP_BLOCKED";
    protected static String ACCESS_DENIED = "access_denied";

    public Oath2CredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }

    /**
     * Synchronized so that two first calls cannot each create an instance.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType credentialType) {
        if (instance == null) {
            instance = new Oath2CredentialHandler(credentialType);
        }
        return instance;
    }

    /**
     * Builds an unsaved credential from request JSON. optString yields an empty string for absent
     * keys, so missing fields become "" rather than null, except SUBTYPE, which defaults to null.
     * The client key falls back from CLIENT_KEY to ACCESS_KEY to CLIENT_ID, and the secret from
     * SECRET_KEY to CLIENT_SECRET. IS_TEMP defaults to true, so the credential is temporary unless
     * the request says otherwise.
     */
    @Override
    public BaseCredential getCredential(JSONObject reqJsonObject) throws JSONException {
        Oauth2Credentials oauth2Credentials = new Oauth2Credentials();
        oauth2Credentials.setClientKey(reqJsonObject.optString("CLIENT_KEY", reqJsonObject.optString(ACCESS_KEY, reqJsonObject.optString("CLIENT_ID"))));
        oauth2Credentials.setSecretKey(reqJsonObject.optString("SECRET_KEY", reqJsonObject.optString("CLIENT_SECRET")));
        oauth2Credentials.setAccessToken(reqJsonObject.optString("ACCESS_TOKEN"));
        oauth2Credentials.setRefreshToken(reqJsonObject.optString("REFRESH_TOKEN"));
        oauth2Credentials.setUsername(reqJsonObject.optString("USERNAME"));
        oauth2Credentials.setSubType(reqJsonObject.optString("SUBTYPE", null));
        oauth2Credentials.setIsTempCred(reqJsonObject.optBoolean("IS_TEMP", Boolean.TRUE));
        oauth2Credentials.setPassword(reqJsonObject.optString("PASSWORD"));
        oauth2Credentials.setRefreshToken(reqJsonObject.optString("REFRESH_TOKEN"));
        try {
            // OAUTH_FLOW defaults to 0 when absent. Any flow other than CODE_GRANT replaces the
            // SUBTYPE read above with that flow's name, so the flow wins over an explicit SUBTYPE;
            // a failed lookup is logged and leaves the request's SUBTYPE in place.
            CredentialConstants.ADSOAuthType oauthType = CredentialConstants.ADSOAuthType.getOAuthType(Integer.valueOf(reqJsonObject.optInt("OAUTH_FLOW")));
            if (!oauthType.equals(CredentialConstants.ADSOAuthType.CODE_GRANT)) {
                oauth2Credentials.setSubType(oauthType.getOauthTypeName());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting oauth type " + ex.getMessage(), ex); //NO I18N
        }
        return oauth2Credentials;
    }

    /**
     * Merges JSON into an existing in-memory credential: an absent key keeps the current value, so
     * callers can send only the fields they change. Unlike the request parser above, ACCESS_KEY is
     * not consulted for the client key, and nothing is written to the database here.
     */
    @Override
    public void updateCredential(BaseCredential credential, JSONObject credentialObject) {
        Oauth2Credentials oauth2Credentials = (Oauth2Credentials) credential;
        oauth2Credentials.setClientKey(credentialObject.optString("CLIENT_KEY", credentialObject.optString("CLIENT_ID", oauth2Credentials.getClientKey())));
        oauth2Credentials.setSecretKey(credentialObject.optString("SECRET_KEY", credentialObject.optString("CLIENT_SECRET", oauth2Credentials.getSecretKey())));
        oauth2Credentials.setAccessToken(credentialObject.optString("ACCESS_TOKEN", oauth2Credentials.getAccessToken()));
        oauth2Credentials.setUsername(credentialObject.optString("USERNAME", oauth2Credentials.getUsername()));
        oauth2Credentials.setPassword(credentialObject.optString("PASSWORD", oauth2Credentials.getPassword()));
        oauth2Credentials.setRefreshToken(credentialObject.optString("REFRESH_TOKEN", oauth2Credentials.getRefreshToken()));
    }

    /**
     * Copies the token and its expiry back into the JSON so callers see values that renewal or
     * validation changed. The expiry may be null, -1 (treated as never expiring by isTokenExpired)
     * or a time in seconds or milliseconds, as updateToken left it.
     */
    @Override
    public void updateCredentialObject(BaseCredential credential, JSONObject credentialObject) {
        Oauth2Credentials oauth2Credentials = (Oauth2Credentials) credential;
        credentialObject.put("ACCESS_TOKEN_EXPIRATION_TIME", oauth2Credentials.getAccessTokenExpirationTime());
        credentialObject.put("ACCESS_TOKEN", oauth2Credentials.getAccessToken());
    }

    /**
     * Writes an in-memory credential back to its OAuth row. The returned DataObject is read before
     * any update is issued, so it holds the rows as they were. updateOauthClientDetails must run
     * first because it may insert a new custom client row and set that id on the credential, which
     * the OAUTH_CREDENTIAL_CLIENT_ID entry below then picks up.
     */
    @Override
    public DataObject updateCredential(BaseCredential cred) throws Exception {
        SelectQuery selectQuery = this.getQuery();
        selectQuery.setCriteria(new Criteria((Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID")), cred.getAuthCredentialId(), 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);

        Criteria criteria = new Criteria(Column.getColumn("ADSOAuth2AuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), 0);
        Map<String, Object> details = new HashMap<>();
        Long updateClientId = null;
        updateOauthClientDetails(cred, details);

        // The custom client row that the credential is leaving is deleted only after the OAuth row
        // has been written with its new client id, so no credential row still refers to it when it
        // goes.
        if (details.containsKey(CLEAR_CUSTOM_CREDENTIAL)) {
            updateClientId = (Long) details.get(CLEAR_CUSTOM_CREDENTIAL);
            details.remove(CLEAR_CUSTOM_CREDENTIAL);
        }

        details.put("OAUTH_CREDENTIAL_CLIENT_ID", ((Oauth2Credentials) cred).getOauthClientDetailsId());

        details.put("ACCESS_TOKEN", ((Oauth2Credentials) cred).getAccessToken());

        details.put("REFRESH_TOKEN", ((Oauth2Credentials) cred).getRefreshToken());

        details.put("ACCESS_TOKEN_EXPIRATION_TIME", ((Oauth2Credentials) cred).getAccessTokenExpirationTime());

        details.put("REFRESH_TOKEN_EXPIRATION_TIME", ((Oauth2Credentials) cred).getRefreshTokenExpirationTime());

        details.put("USERNAME", ((Oauth2Credentials) cred).getUsername());

        details.put("PASSWORD", ((Oauth2Credentials) cred).getPassword());

        executeUpdateQuery("ADSOAuth2AuthCredentials", details, criteria);

        if (updateClientId != null) {
            clearCustomClientDetails(updateClientId);
        }
        return dataObject;
    }

    /**
     * Keeps the custom client-details row in step with the credential's key and secret. clientDO
     * holds the row the in-memory credential names, but only if that row is custom; credentialDO
     * holds the custom row the stored credential is joined to. With no stored custom row, a new
     * custom row is inserted and its id set on the credential. With a stored custom row but a
     * non-custom new id, the stored row is flagged for deletion through the details map. With both
     * present, the stored row's CLIENT_ID and CLIENT_SECRET are overwritten.
     */
    private void updateOauthClientDetails(BaseCredential cred, Map<String, Object> details) throws Exception {

        Persistence persistence = DBHandler.getPersistence();

        Criteria oauthClientDetailsCriteria = new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID"),
                ((Oauth2Credentials) cred).getOauthClientDetailsId(), 0);
        oauthClientDetailsCriteria = oauthClientDetailsCriteria.and(new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "IS_CUSTOM"), Boolean.TRUE, 0));
        DataObject clientDO = persistence.get("ADSCredentialsOauthClientDetails", oauthClientDetailsCriteria);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials",
                new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1));
        selectQuery.addJoin(new Join("ADSOAuth2AuthCredentials", "ADSCredentialsOauthClientDetails",
                new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"}, new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"}, 1));

        Criteria credentialOauthClientDetailsCriteria = new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "IS_CUSTOM"), Boolean.TRUE, 0);
        credentialOauthClientDetailsCriteria = credentialOauthClientDetailsCriteria.and(new Criteria((Column.getColumn("ADSOAuth2AuthCredentials", "AUTH_CREDENTIAL_ID")),
                cred.getAuthCredentialId(), 0));
        selectQuery.addSelectColumn(Column.getColumn("ADSCredentialsOauthClientDetails", "*"));
        selectQuery.setCriteria(credentialOauthClientDetailsCriteria);
        DataObject credentialDO = persistence.get(selectQuery);


        // The new row's id is read back from the row after persistence.add, so the credential gets
        // it only once the row has been stored.
        if (credentialDO.isEmpty()) {
            Row oauth2CredClientDetailsRow = new Row("ADSCredentialsOauthClientDetails");
            oauth2CredClientDetailsRow.set("CLIENT_ID", ((Oauth2Credentials) cred).getClientKey());
            oauth2CredClientDetailsRow.set("CLIENT_SECRET", ((Oauth2Credentials) cred).getSecretKey());
            oauth2CredClientDetailsRow.set("IS_CUSTOM", Boolean.TRUE);
            clientDO.addRow(oauth2CredClientDetailsRow);
            persistence.add(clientDO);
            ((Oauth2Credentials) cred).setOauthClientDetailsId((Long) (oauth2CredClientDetailsRow.get("OAUTH_CREDENTIAL_CLIENT_ID")));
        } else {
            Long customClientId = (Long) credentialDO.getRow("ADSCredentialsOauthClientDetails").get("OAUTH_CREDENTIAL_CLIENT_ID");
            if (clientDO.isEmpty()) {
                // The credential now names a client row that is not custom, so its own custom row
                // is no longer used; updateCredential deletes it after repointing.
                details.put(CLEAR_CUSTOM_CREDENTIAL, customClientId);
            } else {
                Map<String, Object> oauthClientDetails = new HashMap<>();
                // Updates the row the stored credential is linked to (customClientId), not the id
                // carried on the credential; the IS_CUSTOM condition keeps a non-custom row from
                // being changed.
                oauthClientDetailsCriteria = new Criteria((Column.getColumn("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID")),
                        customClientId, 0);
                oauthClientDetailsCriteria = oauthClientDetailsCriteria.and(new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "IS_CUSTOM"), Boolean.TRUE, 0));
                oauthClientDetails.put("CLIENT_ID", ((Oauth2Credentials) cred).getClientKey());
                oauthClientDetails.put("CLIENT_SECRET", ((Oauth2Credentials) cred).getSecretKey());
                executeUpdateQuery("ADSCredentialsOauthClientDetails", oauthClientDetails, oauthClientDetailsCriteria);
            }
        }
    }

    /**
     * Callers pass only ids they found with IS_CUSTOM true. Errors propagate to the caller.
     */
    private void clearCustomClientDetails(Long oauthClientDetailsId) throws Exception {
        DBHandler.getPersistence().delete(new Criteria((Column.getColumn("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID")),
                oauthClientDetailsId, 0));
    }

    /**
     * Adds the base, OAuth and, when needed, client-details rows to the caller's DataObject. With
     * no client id on the credential, a new custom client row is created whose GRANT_TYPE comes
     * from the subtype; otherwise the existing client row is only referenced. When persist is
     * false nothing is stored and the credential gets no id, leaving the caller to add the
     * DataObject. When it is true, the id is read from the first ADSAuthCredentials row of the
     * stored result.
     */
    @Override
    public DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean persist) throws Exception {
        Row baseCredRow = super.addAndGetBaseCredentialRow(cred, dataObject);
        Row  oauth2CredRow = new Row("ADSOAuth2AuthCredentials");

        if (((Oauth2Credentials) cred).getOauthClientDetailsId()==null) {
            Row oauth2CredClientDetailsRow = new Row("ADSCredentialsOauthClientDetails");
            oauth2CredClientDetailsRow.set("CLIENT_ID", ((Oauth2Credentials) cred).getClientKey());
            oauth2CredClientDetailsRow.set("CLIENT_SECRET", ((Oauth2Credentials) cred).getSecretKey());
            oauth2CredClientDetailsRow.set("IS_CUSTOM", Boolean.TRUE);
            oauth2CredClientDetailsRow.set("GRANT_TYPE", CredentialConstants.ADSOAuthType.getOAuthType(cred.getSubType()).getOauthType());
            // The id is taken from the unsaved client row so the OAuth row points at it inside the
            // same DataObject, and both are stored by one add.
            oauth2CredRow.set("OAUTH_CREDENTIAL_CLIENT_ID", oauth2CredClientDetailsRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
            dataObject.addRow(oauth2CredClientDetailsRow);
        } else {
            oauth2CredRow.set("OAUTH_CREDENTIAL_CLIENT_ID", ((Oauth2Credentials) cred).getOauthClientDetailsId());
        }

        oauth2CredRow.set("ACCESS_TOKEN", ((Oauth2Credentials) cred).getAccessToken());
        oauth2CredRow.set("REFRESH_TOKEN", ((Oauth2Credentials) cred).getRefreshToken());
        oauth2CredRow.set("REFRESH_TOKEN_EXPIRATION_TIME", ((Oauth2Credentials) cred).getRefreshTokenExpirationTime());
        oauth2CredRow.set("ACCESS_TOKEN_EXPIRATION_TIME", ((Oauth2Credentials) cred).getAccessTokenExpirationTime());
        oauth2CredRow.set("USERNAME", ((Oauth2Credentials) cred).getUsername());
        oauth2CredRow.set("PASSWORD", ((Oauth2Credentials) cred).getPassword());
        oauth2CredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));

        dataObject.addRow(oauth2CredRow);

        if (persist) {
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            cred.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dataObject;
    }

    /**
     * authCredentialId is -1 for a brand-new credential, or the id of an existing base row that
     * the new OAuth rows attach to.
     */
    @Override
    public Long createNewCredentialEntry(JSONObject credentialObject, Long authCredentialId) throws Exception {
        return this.createNewCredential(credentialObject, authCredentialId);
    }

    /**
     * Creates OAuth rows from JSON. An authCredentialId of -1 adds a new base row to the
     * DataObject. Any other value reuses the stored base row, which is not added again, so only
     * the OAuth and client rows are inserted. The id is unboxed for the comparison, so it must not
     * be null. Without OAUTH_CREDENTIAL_CLIENT_ID a new client row is made, with GRANT_TYPE from
     * OAUTH_FLOW (default 0) and IS_CUSTOM true unless the JSON says otherwise.
     */
    private Long createNewCredential(JSONObject credentialObject, Long authCredentialId) throws Exception {

        DataObject dataObject = new WritableDataObject();
        Row baseCredRow;
        if (authCredentialId != -1) {
            baseCredRow = this.getBaseCredentialRow(authCredentialId);
        } else {
            baseCredRow = super.addAndGetBaseCredentialRow(dataObject, credentialObject);
        }

        Row oauth2CredRow = new Row("ADSOAuth2AuthCredentials");

        if (!credentialObject.has("OAUTH_CREDENTIAL_CLIENT_ID")) {
            Row oauth2CredClientDetailsRow = new Row("ADSCredentialsOauthClientDetails");
            oauth2CredRow.set("OAUTH_CREDENTIAL_CLIENT_ID", oauth2CredClientDetailsRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
            oauth2CredClientDetailsRow.set("CLIENT_ID", credentialObject.optString("CLIENT_KEY", credentialObject.optString("CLIENT_ID")));
            oauth2CredClientDetailsRow.set("CLIENT_SECRET", credentialObject.optString("SECRET_KEY", credentialObject.optString("CLIENT_SECRET")));
            oauth2CredClientDetailsRow.set("GRANT_TYPE", credentialObject.optInt("OAUTH_FLOW", 0));
            oauth2CredClientDetailsRow.set("IS_CUSTOM", credentialObject.optBoolean("IS_CUSTOM", Boolean.TRUE));
            dataObject.addRow(oauth2CredClientDetailsRow);
        } else {
            oauth2CredRow.set("OAUTH_CREDENTIAL_CLIENT_ID", credentialObject.get("OAUTH_CREDENTIAL_CLIENT_ID"));
        }

        // opt returns null for absent keys, so missing token fields are stored as null here,
        // whereas the JSON parser above turns them into empty strings.
        oauth2CredRow.set("ACCESS_TOKEN", credentialObject.opt("ACCESS_TOKEN"));
        oauth2CredRow.set("REFRESH_TOKEN", credentialObject.opt("REFRESH_TOKEN"));
        oauth2CredRow.set("ACCESS_TOKEN_EXPIRATION_TIME", credentialObject.opt("ACCESS_TOKEN_EXPIRATION_TIME"));
        oauth2CredRow.set("REFRESH_TOKEN_EXPIRATION_TIME", credentialObject.opt("REFRESH_TOKEN_EXPIRATION_TIME"));
        oauth2CredRow.set("USERNAME", credentialObject.opt("USERNAME"));
        oauth2CredRow.set("PASSWORD", credentialObject.opt("PASSWORD"));
        oauth2CredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        dataObject.addRow(oauth2CredRow);
        // For a new base row the id is read from the DataObject that add returns.
        DataObject addedObject = DBHandler.getPersistenceObject().add(dataObject);
        return authCredentialId != -1 ? (Long) baseCredRow.get("AUTH_CREDENTIAL_ID")
                : (Long) addedObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID");
    }

    /**
     * Loads a stored credential through getQuery, appends the rows to the caller's DataObject, and
     * builds the credential from the first row of each table. A linked client-details row must
     * exist, since its fields are read without a null check. The subtype follows GRANT_TYPE as in
     * the JSON parser: CODE_GRANT leaves it null, and any other flow sets that flow's name.
     */
    @Override
    public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception {

        SelectQuery selectQuery = this.getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, 0));
        dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));

        Row baseCredRow = dataObject.getRow("ADSAuthCredentials");
        Row oauth2CredRow = dataObject.getRow("ADSOAuth2AuthCredentials");

        Oauth2Credentials oauth2Credentials = new Oauth2Credentials();
        oauth2Credentials.setAuthCredentialId((Long) oauth2CredRow.get("AUTH_CREDENTIAL_ID"));
        oauth2Credentials.setCredentialStatus((Long) baseCredRow.get("AUTH_CREDENTIAL_STATUS"));
        oauth2Credentials.setOauthClientDetailsId((Long) oauth2CredRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
        oauth2Credentials.setAccessToken((String) oauth2CredRow.get("ACCESS_TOKEN"));
        oauth2Credentials.setRefreshToken((String) oauth2CredRow.get("REFRESH_TOKEN"));
        oauth2Credentials.setAccessTokenExpirationTime((Long) oauth2CredRow.get("ACCESS_TOKEN_EXPIRATION_TIME"));
        oauth2Credentials.setRefreshTokenExpirationTime((Long) oauth2CredRow.get("REFRESH_TOKEN_EXPIRATION_TIME"));
        oauth2Credentials.setUsername((String) oauth2CredRow.get("USERNAME"));
        oauth2Credentials.setPassword((String) oauth2CredRow.get("PASSWORD"));

        Row oauth2CredClientDetailsRow = dataObject.getRow("ADSCredentialsOauthClientDetails");
        oauth2Credentials.setClientKey((String) oauth2CredClientDetailsRow.get("CLIENT_ID"));
        oauth2Credentials.setSecretKey((String) oauth2CredClientDetailsRow.get("CLIENT_SECRET"));
        oauth2Credentials.setIsCustomCredential((Boolean) oauth2CredClientDetailsRow.get("IS_CUSTOM"));
        CredentialConstants.ADSOAuthType oauthType = CredentialConstants.ADSOAuthType.getOAuthType((Integer) oauth2CredClientDetailsRow.get("GRANT_TYPE"));
        if (!oauthType.equals(CredentialConstants.ADSOAuthType.CODE_GRANT)) {
            oauth2Credentials.setSubType(oauthType.getOauthTypeName());
        }
        oauth2Credentials.setCredentialType(credentialType);
        return oauth2Credentials;
    }

    /**
     * Loads the credential by id through the single-argument getCredential, then replaces its
     * subtype with the one given.
     */
    @Override
    public BaseCredential getCredential(Long credentialId, String subType) throws Exception {
        BaseCredential credential = this.getCredential(credentialId);
        credential.setSubType(subType);
        return credential;
    }

    /*SELECT * FROM ADSAuthCredentials LEFT JOIN ADSOAuth2AuthCredentials ON ADSAuthCredentials.AUTH_CREDENTIAL_ID=ADSOAuth2AuthCredentials.AUTH_CREDENTIAL_ID
    LEFT JOIN ADSCredentialsOauthClientDetails ON ADSOAuth2AuthCredentials.OAUTH_CREDENTIAL_CLIENT_ID=ADSCredentialsOauthClientDetails.OAUTH_CREDENTIAL_CLIENT_ID*/
    @Override
    public SelectQuery getQuery() {

        // Left joins keep the base row even when the OAuth or client row is missing. No criteria
        // are set, so callers must add one before running the query.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials",
                new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1));
        selectQuery.addJoin(new Join("ADSOAuth2AuthCredentials", "ADSCredentialsOauthClientDetails",
                new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"}, new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSOAuth2AuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSCredentialsOauthClientDetails", "*"));

        return selectQuery;
    }

    /**
     * Deletes a credential's OAuth and base rows, then its client-details row if that row is
     * custom. The custom row's id is looked up before the credential rows are removed, because the
     * join cannot find it afterwards. Any failure is logged and reported as false.
     */
    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {

        SelectQuery oauthCredentialQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        oauthCredentialQuery.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials",
                new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1));
        oauthCredentialQuery.addJoin(new Join("ADSOAuth2AuthCredentials", "ADSCredentialsOauthClientDetails",
                new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"}, new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"}, 1));
        oauthCredentialQuery.addSelectColumn(Column.getColumn("ADSCredentialsOauthClientDetails", "*"));


        Criteria oauthClientDetailsCriteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"),
                credentialId, 0);
        oauthClientDetailsCriteria = oauthClientDetailsCriteria.and(new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "IS_CUSTOM"), Boolean.TRUE, 0));

        oauthCredentialQuery.setCriteria(oauthClientDetailsCriteria);

        try {
            Row oauthClientRow = DBHandler.getPersistence().get(oauthCredentialQuery).getRow("ADSCredentialsOauthClientDetails");
            // -1 marks "no custom client", so a non-custom client row is left in place.
            Long oauthClientId = oauthClientRow != null ? (Long) oauthClientRow.get("OAUTH_CREDENTIAL_CLIENT_ID") : -1;
            super.deleteCredential(credentialId, "ADSOAuth2AuthCredentials", "ADSAuthCredentials");
            if (!oauthClientId.equals(-1l)) {
                clearCustomClientDetails(oauthClientId);
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while deleting oauth2credentials for :: " + credentialId + " :: " + ex.getMessage(), ex); // NO I18N
        }
        return false;
    }
    
    /**
     * Sends a revoke request built by the named consumer and marks the credential INACTIVE only
     * when the request succeeds. The consumer's module props are merged with additionalProps when
     * present. If the consumer returns null, null is passed on and additionalProps is not used.
     * Any exception is swallowed and reported as false without logging.
     */
    @Override
    public boolean revokeCredential(Long credentialId, String consumerName, JSONObject additionalProps) throws Exception{
        try {
            Oauth2Credentials oauth2Credential = (Oauth2Credentials) this.getCredential(credentialId);
            CredentialConsumerInterface credentialConsumerImpl = CredentialHandler.getConsumerImpl(consumerName);
            JSONObject moduleProps = credentialConsumerImpl.getConsumerDetailsForCredential(oauth2Credential);
            if (moduleProps != null) {
               JSONUtil.mergeJSON(additionalProps, moduleProps, false);
            }
            Object authObject = credentialConsumerImpl.getOAuthTokenRevokeRequest(moduleProps, oauth2Credential);
            CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
            HttpUtil.HttpResult httpResult = credentialExecutionInterface.revokeOAuthToken(authObject, oauth2Credential, moduleProps);
            if (!httpResult.isSuccess()) {
                return false;
            }
            CredentialHandler.updateCredentialStatus(oauth2Credential, CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
            return true;
        } catch (Exception ex) {
            return false;
        }
     }

    /**
     * Synchronized on the handler, so renewals through one instance run one at a time. The guard
     * first rejects a stored credential that has no refresh token, no subtype, and an expired or
     * missing refresh expiry: it is marked INACTIVE and an exception is thrown. Otherwise a
     * refresh token drives a refresh request, and without one a subtype drives a fresh token
     * request. With neither, no request is made and the result is false.
     */
    @Override
    public synchronized boolean renewCredential(BaseCredential credential, String consumerName, JSONObject additionalProps) throws Exception {
        Oauth2Credentials oauth2Credential = (Oauth2Credentials) credential;
        boolean isValid = false;
        try {
            // isTokenExpired treats a null expiry as expired, so a credential whose refresh expiry
            // was never recorded also satisfies this condition.
            if (!oauth2Credential.isTempCred() && isTokenExpired(oauth2Credential.getRefreshTokenExpirationTime(), 0l) && (oauth2Credential.getRefreshToken() == null) && (oauth2Credential.getSubType() == null)) { 
                CredentialHandler.updateCredentialStatus(oauth2Credential, CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
                throw new Exception("INVALID_OR_EXPIRED_REFRESH_TOKEN"); // NO I18N
            }
            CredentialConsumerInterface credentialConsumerImpl = CredentialHandler.getConsumerImpl(consumerName);
            JSONObject moduleProps = credentialConsumerImpl.getConsumerDetailsForCredential(credential);
            if (moduleProps != null) {
                JSONUtil.mergeJSON(additionalProps, moduleProps, false);
            }
            JSONObject httpResult = null;
            if (!StringUtil.isNullOrEmpty(((Oauth2Credentials) credential).getRefreshToken())) {
                Object authObject = credentialConsumerImpl.getOAuthRenewRequest(moduleProps, oauth2Credential);
                CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
                httpResult = credentialExecutionInterface.renewOAuthToken(authObject, oauth2Credential, moduleProps);
            } else if (!StringUtil.isNullOrEmpty(credential.getSubType())) {
                Object authObject = credentialConsumerImpl.getOAuthTokenRequest(moduleProps, (Oauth2Credentials) credential);
                CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
                httpResult = credentialExecutionInterface.getOAuthToken(authObject, oauth2Credential, moduleProps);
            }
            // access_token is the usual field; token is the alternative that updateToken reads
            // together with an ISO-8601 exp. Any other response leaves isValid false, and the
            // status below becomes INACTIVE.
            if (httpResult != null && (httpResult.has("access_token") || httpResult.has("token"))) {
                updateToken(httpResult, oauth2Credential, moduleProps);
                isValid = true;
            }
            CredentialHandler.updateCredentialStatus(credential, isValid ? CredentialConstants.CREDENTIAL_STATUS.ACTIVE : CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
            return isValid;
        } catch (Exception ex) {
            // The guard's own exception also lands here, so INACTIVE is written a second time
            // before the rethrow.
            LOGGER.log(Level.SEVERE, "Exception Occurred while renewing credential :: " + ex.getMessage(), ex);             //NO I18N
            CredentialHandler.updateCredentialStatus(credential, CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
            throw ex;
        }
    }

    /**
     * Passes an empty JSONObject, so the merge with module props adds nothing extra.
     */
    @Override
    public synchronized boolean renewCredential(BaseCredential credential, String consumerName) throws Exception {
        return this.renewCredential(credential, consumerName, (new JSONObject()));
    }

    /**
     * Checks a credential against the provider. The same unrenewable guard as in renewCredential
     * returns false, but here it leaves the status unchanged. A missing access token triggers a
     * renewal first; its result is not checked, so validation then runs with whatever token the
     * renewal left. The status follows the HTTP result, and exceptions mark the credential
     * INACTIVE and are rethrown.
     */
    @Override
    public boolean validateCredential(BaseCredential oauth2Credential, JSONObject additionalProps, String consumerName) throws Exception {

        JSONObject moduleProps;
        try {

            if (!oauth2Credential.isTempCred() && isTokenExpired(((Oauth2Credentials) oauth2Credential).getRefreshTokenExpirationTime(), 0l) && (((Oauth2Credentials) oauth2Credential).getRefreshToken() == null) && (oauth2Credential.getSubType() == null)) {
                return false;
            }
            if (StringUtil.isNullOrEmpty(((Oauth2Credentials) oauth2Credential).getAccessToken())) {
                renewCredential(oauth2Credential, consumerName, additionalProps);
            }

            CredentialConsumerInterface credentialConsumerImpl = CredentialHandler.getConsumerImpl(consumerName);
            moduleProps = credentialConsumerImpl.getConsumerDetailsForCredential(oauth2Credential);
            if (moduleProps != null) {
                JSONUtil.mergeJSON(additionalProps, moduleProps, false);
            }
            Object credentialValidationObject = credentialConsumerImpl.getOAuthValidateRequest(moduleProps, (Oauth2Credentials) oauth2Credential);
            CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
            HttpUtil.HttpResult httpResult = credentialExecutionInterface.validateOAuth2Credentials(credentialValidationObject, (Oauth2Credentials) oauth2Credential, moduleProps);
            if (httpResult.isSuccess()) {
                JSONObject jsonContent = httpResult.getContentAsJSONObject();
                // Only a successful body that carries access_token changes the stored token; the
                // body is not read on failure.
                if (jsonContent.has("access_token")) {
                    updateToken(jsonContent, (Oauth2Credentials) oauth2Credential, moduleProps);
                }
            }
            CredentialHandler.updateCredentialStatus(oauth2Credential, httpResult.isSuccess() ? CredentialConstants.CREDENTIAL_STATUS.ACTIVE : CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
            return httpResult.isSuccess();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while validating credential :: " + ex.getMessage(), ex);            //NO I18N
            CredentialHandler.updateCredentialStatus(oauth2Credential, CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
            throw ex;
        }
    }

    /**
     * Starts the authorization-code flow for a stored client. The constructor loads CLIENT_ID and
     * scopes for OAUTH_CREDENTIAL_CLIENT_ID, which is required because getLong throws when it is
     * absent. The state row keeps that id, so the callback reads key and secret from the client
     * table.
     */
    public JSONObject getAuthorizationInfo(JSONObject authDetails, String[] paramsArray, String consumerName, JSONObject additionalParams) throws Exception {

        OAuthAuthorizationRequest authorizationCodeUrl = new OAuthAuthorizationRequest(authDetails.getLong("OAUTH_CREDENTIAL_CLIENT_ID"));
        return getAuthorizationInfo(authorizationCodeUrl, authDetails, paramsArray, consumerName, additionalParams);
    }

    /**
     * Variant for a client that is not stored: CLIENT_KEY must be in additionalParams, and the
     * scopes are passed in. The state row then has no client id, so at callback setClientDetails
     * takes CLIENT_KEY and SECRET_KEY from AUTH_DETAILS, which by default are the stored
     * additionalParams.
     */
    public JSONObject getAuthorizationInfo(JSONObject authDetails, String[] paramsArray, String consumerName, JSONArray scopesArray, JSONObject additionalParams) throws Exception {
        OAuthAuthorizationRequest authorizationCodeUrl = new OAuthAuthorizationRequest(additionalParams.getString("CLIENT_KEY"), scopesArray);
        return getAuthorizationInfo(authorizationCodeUrl, authDetails, paramsArray, consumerName, additionalParams);
    }

    /**
     * The result is whatever DBUtil.deleteRow reports for the row with that STATE_ID.
     */
    public static Boolean deleteOAuthState(Long stateId) throws Exception {
        return DBUtil.deleteRow("ADSCredentialsOauthClientState", new Criteria(Column.getColumn("ADSCredentialsOauthClientState", "STATE_ID"), stateId, 0));
    }

    /**
     * Replaces the state row's AUTH_DETAILS with oauthProps and sets IS_AUTHORIZED, so the stored
     * request details are overwritten rather than merged; this class's callers pass an errors
     * array. Any failure, including a state with no row, is logged and reported as false.
     */
    public static Boolean updateOAuthState(JSONObject oauthProps, String state, Boolean isAuthorized) {

        try {
            DataObject stateDO = getStateDO(state);
            Row stateRow = stateDO.getRow("ADSCredentialsOauthClientState");
            stateRow.set("AUTH_DETAILS", oauthProps.toString());
            stateRow.set("IS_AUTHORIZED", isAuthorized);
            stateDO.updateRow(stateRow);
            DBHandler.getPersistenceObject().update(stateDO);
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error Occurred while updating state row :: " + ex.getMessage(), ex); // NO I18N
            return false;
        }
    }

    /**
     * AUTHORIZATION_URL and REDIRECT_URI are required in authDetails, since getString throws
     * without them. consumerName is added to the caller's additionalParams object, which build
     * then stores as the state row's AUTH_DETAILS.
     */
    private JSONObject getAuthorizationInfo(OAuthAuthorizationRequest authorizationCodeUrl, JSONObject authDetails, String[] paramsArray, String consumerName, JSONObject additionalParams) throws Exception {

        authorizationCodeUrl.setAuthorizationUrl(authDetails.getString("AUTHORIZATION_URL"));
        authorizationCodeUrl.setRedirectUrl(authDetails.getString("REDIRECT_URI"));
        additionalParams.put("consumerName", consumerName);
        authorizationCodeUrl.setAdditionalParams(additionalParams);
        if (paramsArray != null) {
            authorizationCodeUrl.setParamsArray(paramsArray);
        }
        JSONObject authorizationInfo = new JSONObject();
        // build must run before the two getters below, because it creates both the state id and
        // the URL.
        authorizationCodeUrl.build();
        authorizationInfo.put("STATE_ID", authorizationCodeUrl.getStateId());
        authorizationInfo.put("AUTHORIZATION_URL", authorizationCodeUrl.getRequestUrl());
        return authorizationInfo;
    }

    /**
     * Handles the provider's redirect along three paths. Code and state both present exchange the
     * code. An access_token in the request is stored directly. Anything else is treated as an
     * error reply, stored on the state row with IS_AUTHORIZED false. Returns the credential when
     * one is kept or built, and null after an error, after a persisted access_token, or for an
     * unknown state.
     */
    public BaseCredential fetchAndGetCredentialObject(JSONObject request, String consumerName) throws Exception {

        BaseCredential tempCredential;
        String state = request.optString("state");
        String code = request.optString("code", null);
        String error = request.optString("error", null);
        JSONArray errorsArray = new JSONArray();
        JSONObject response = new JSONObject();
        if (!StringUtil.isNullOrEmpty(code) && !StringUtil.isNullOrEmpty(state)) {
            DataObject stateDO = getStateDO(state);
            Row stateRow = stateDO.getFirstRow("ADSCredentialsOauthClientState");
            JSONObject authCodeProps = new JSONObject();
            JSONObject additionalProps = new JSONObject();
            authCodeProps.put("CODE", code);
            authCodeProps.put("STATE", state);
            // An unknown state skips everything below and returns null without recording an error.
            if (stateRow != null) {

                // Request-supplied AUTH_DETAILS is deep-copied through its string form, then
                // applyStateBoundDetails makes the stored credential id and redirect URI win,
                // dropping any request-supplied AUTH_CREDENTIAL_ID that the state row does not
                // carry.
                if (request.has("AUTH_DETAILS")) {
                    additionalProps = new JSONObject(request.getJSONObject("AUTH_DETAILS").toString());
                    if (!StringUtil.isNullOrEmpty((String) stateRow.get("AUTH_DETAILS"))) {
                        applyStateBoundDetails(additionalProps, new JSONObject(stateRow.get("AUTH_DETAILS").toString()));
                    }
                } else if (!StringUtil.isNullOrEmpty((String) stateRow.get("AUTH_DETAILS"))) {
                    additionalProps = new JSONObject(stateRow.get("AUTH_DETAILS").toString());
                }
                authCodeProps.put("AUTH_DETAILS", additionalProps);

                // Adds CLIENT_KEY, SECRET_KEY and REDIRECT_URI, plus OAUTH_CREDENTIAL_CLIENT_ID
                // for a stored client, which the consumer's token request reads from
                // authCodeProps.
                setClientDetails(authCodeProps, (Long) stateRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
                CredentialConsumerInterface credentialConsumerImpl = CredentialHandler.getConsumerImpl(consumerName);
                // No credential exists yet, so null is passed as the credential both here and to
                // the token exchange.
                Object authObject = credentialConsumerImpl.getOAuthTokenRequest(authCodeProps, null);
                CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
                JSONObject tokenObject = credentialExecutionInterface.getOAuthToken(authObject, null, authCodeProps);
                if (tokenObject != null && !tokenObject.has("error")) {
                    tempCredential = getCustomCredential(authCodeProps);
                    // Marked temporary so the updateToken call below keeps it in memory instead of
                    // writing rotation details and a credential row.
                    tempCredential.setIsTempCred(Boolean.TRUE);
                    // moduleDetailsObject is the same object as additionalProps, so INSTANCE_URL
                    // also reaches every later use of additionalProps.
                    JSONObject moduleDetailsObject = additionalProps;
                    if (tokenObject.has("instance_url")) {
                         String instanceUrl = tokenObject.getString("instance_url");
                         moduleDetailsObject.put("INSTANCE_URL", instanceUrl);
                    }
                    updateToken(tokenObject, (Oauth2Credentials) tempCredential, moduleDetailsObject);
                    // IS_PERSIST defaults to true. A credential to be persisted must pass
                    // validation first, and a false result or an exception is recorded as an error
                    // on the state and returns null before anything is stored.
                    if (additionalProps.optBoolean("IS_PERSIST", Boolean.TRUE)) {
                        try {
                            if (!CredentialHandler.validate(tempCredential, moduleDetailsObject, consumerName)) {
                                this.updateOauthError("ads.credential.oauth.common.invalid_permissions", state);
                                return null;
                            }
                        } catch (Exception ex) {
                            this.updateOauthError(ex.getMessage(), state);
                            return null;
                        }
                    }
                    // Shapes authCodeProps into the JSON that createNewCredential reads.
                    // REFRESH_TOKEN is "" when the response has none, because optString is used.
                    authCodeProps.put("SUBTYPE", request.optString("SUBTYPE", null));
                    authCodeProps.put("REFRESH_TOKEN", tokenObject.optString("refresh_token"));
                    authCodeProps.put("REFRESH_TOKEN_EXPIRATION_TIME", ((Oauth2Credentials) tempCredential).getRefreshTokenExpirationTime());
                    authCodeProps.put("ACCESS_TOKEN", tokenObject.getString("access_token"));
                    authCodeProps.put("ACCESS_TOKEN_EXPIRATION_TIME", ((Oauth2Credentials) tempCredential).getAccessTokenExpirationTime());
                    authCodeProps.put("AUTH_CREDENTIAL_STATUS", CredentialConstants.CREDENTIAL_STATUS.ACTIVE.getStatusType());
                    // get throws when AUTH_CREDENTIAL_NAME is missing, so the name is required on
                    // this path.
                    authCodeProps.put("AUTH_CREDENTIAL_NAME", additionalProps.get("AUTH_CREDENTIAL_NAME"));
                    authCodeProps.put("IS_VISIBLE", additionalProps.optBoolean("IS_VISIBLE", Boolean.FALSE) );
                    authCodeProps.put("IS_CREDENTIAL_ROTATABLE", additionalProps.optBoolean("IS_CREDENTIAL_ROTATABLE", Boolean.FALSE) );
                    stateRow.set("IS_AUTHORIZED", Boolean.valueOf(true));
                    // After success the stored AUTH_DETAILS shrinks to the credential name, so the
                    // other request details are no longer kept on the state row.
                    stateRow.set("AUTH_DETAILS", new JSONObject().put("AUTH_CREDENTIAL_NAME", additionalProps.get("AUTH_CREDENTIAL_NAME")).toString());
                    // A state-bound AUTH_CREDENTIAL_ID sends the tokens to that existing
                    // credential. With IS_TYPE_CHANGE, new OAuth rows are attached to the existing
                    // base row, the old type's configuration entry is cleared, and the reloaded
                    // credential is returned.
                    if (additionalProps.has("AUTH_CREDENTIAL_ID")) {
                        stateDO.updateRow(stateRow);
                        if (additionalProps.optBoolean("IS_TYPE_CHANGE", Boolean.FALSE)) {
                            BaseCredential credential = CredentialHandler.getCredential(additionalProps.getLong("AUTH_CREDENTIAL_ID"));
                            this.createNewCredential(authCodeProps, additionalProps.getLong("AUTH_CREDENTIAL_ID"));
                            CredentialHandler.clearCredentialEntry(credential, credential.getCredentialType().getConfigTableName(), "OAUTH2");
                            DBHandler.getPersistenceObject().update(stateDO);
                            return CredentialHandler.getCredential(additionalProps.getLong("AUTH_CREDENTIAL_ID"));
                        } else {
                            // Otherwise the stored OAuth credential is loaded, and its client id,
                            // key and secret are replaced by the values resolved for this flow
                            // when present. updateToken stores the new tokens, and then the base
                            // table and status are updated.
                            Oauth2Credentials oauth2Credentials = (Oauth2Credentials) getCredential(additionalProps.getLong("AUTH_CREDENTIAL_ID"));
                            oauth2Credentials.setOauthClientDetailsId(authCodeProps.optLong("OAUTH_CREDENTIAL_CLIENT_ID", oauth2Credentials.getOauthClientDetailsId()));
                            oauth2Credentials.setClientKey(authCodeProps.optString("CLIENT_KEY", oauth2Credentials.getClientKey()));
                            oauth2Credentials.setSecretKey(authCodeProps.optString("SECRET_KEY", oauth2Credentials.getSecretKey()));
                            tempCredential.setIsTempCred(Boolean.FALSE);
                            updateToken(tokenObject, oauth2Credentials, additionalProps);
                            CredentialHandler.updateAuthCredentialBaseTable(oauth2Credentials.getAuthCredentialId(), additionalProps);
                            CredentialHandler.updateCredentialStatus(oauth2Credentials, CredentialConstants.CREDENTIAL_STATUS.ACTIVE);
                            DBHandler.getPersistenceObject().update(stateDO);
                            return oauth2Credentials;
                        }
                    } else {
                        // Without AUTH_CREDENTIAL_ID, a persisted credential saves the state,
                        // registers a rotation job and calls createNewCredential with -1 (the key
                        // is absent here), so a new base row is made. Without persisting, the
                        // state change is not saved and the temporary credential is returned.
                        stateDO.updateRow(stateRow);
                        if (additionalProps.optBoolean("IS_PERSIST", Boolean.TRUE)) {
                            DBHandler.getPersistenceObject().update(stateDO);
                            credentialExecutionInterface.addCredentialRotationJob();
                            Long credentialId = this.createNewCredential(authCodeProps, additionalProps.optLong("AUTH_CREDENTIAL_ID", -1l));
                            return this.getCredential(credentialId);
                        }
                        return tempCredential;
                    }
                } else if (tokenObject != null) {
                    // The provider returned an error: three known codes map to message keys, and
                    // any other value is stored as the raw error text.
                    if (tokenObject.get("error").equals("invalid_client")) {
                        errorsArray.put(JSONAPIUtil.getErrorObject("ads.credential.oauth.common.invalid_client"));
                    } else if (tokenObject.get("error").equals("invalid_client_secret")) {
                        errorsArray.put(JSONAPIUtil.getErrorObject("ads.credential.oauth.common.invalid_client_secret"));
                    } else if (tokenObject.get("error").equals("invalid_code")) {
                        errorsArray.put(JSONAPIUtil.getErrorObject("ads.credential.oauth.common.invalid_code"));
                    } else {
                        errorsArray.put(JSONAPIUtil.getErrorObject(tokenObject.get("error").toString()));
                    }
                } else {
                    // A null token response is recorded as a configuration error.
                    errorsArray.put(JSONAPIUtil.getErrorObject("ads.credential.oauth.common.invalid_configuration"));
                }
                response.put("errors", errorsArray);
                updateOAuthState(response, state, Boolean.FALSE);
            }
        } else if (request.has("access_token")) {
            DataObject stateDO = getStateDO(state);
            Row stateRow = stateDO.getFirstRow("ADSCredentialsOauthClientState");
            JSONObject authProps = new JSONObject();
            // Throws if the state is unknown, because stateRow is not null-checked on this path.
            // setClientDetails also requires AUTH_DETAILS with REDIRECT_URI in authProps, which is
            // taken from the state row.
            authProps.put("AUTH_DETAILS", new JSONObject(stateRow.get("AUTH_DETAILS").toString()));
            setClientDetails(authProps, (Long) stateRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
            authProps.put("ACCESS_TOKEN", request.get("access_token"));
            // IS_PERSIST is read from the request itself here, not from AUTH_DETAILS. Without
            // persisting a temporary credential is returned; with it the entry is created and the
            // method falls through to return null.
            if (!request.optBoolean("IS_PERSIST", Boolean.TRUE)) {
                tempCredential = getCustomCredential(authProps);
                tempCredential.setIsTempCred(true);
                return tempCredential;
            } else {
                // authProps has no top-level AUTH_CREDENTIAL_ID, so optLong yields -1 and a new
                // base row is always created.
                this.createNewCredentialEntry(authProps, authProps.optLong("AUTH_CREDENTIAL_ID", -1l));
            }

        } else {
          // Reached when code or state is missing and no access_token is present. error is
          // compared without a null check, so the request must carry one. The two known values
          // become message keys before the error is stored on the state.
          if(error.equals(ACCESS_DENIED)){
            error = "ads.credential.oauth.common.access_denied";
          } else if(error.equals(OAUTH_APP_BLOCKED)) {
               error = "ads.credential.oauth.common.oauth_app_blocked";
          }
          this.updateOauthError(error, state);
        }
        return null;
    }

    // The credential and redirect uri recorded with the state take precedence over the request
    private void applyStateBoundDetails(JSONObject authDetails, JSONObject storedAuthDetails) {
        // Example: request details {AUTH_CREDENTIAL_ID: 5, REDIRECT_URI: a} with stored
        // {REDIRECT_URI: b} become {REDIRECT_URI: b} with no credential id, so a new credential is
        // created instead of updating 5.
        authDetails.remove("AUTH_CREDENTIAL_ID");
        for (String key : new String[]{"AUTH_CREDENTIAL_ID", "REDIRECT_URI"}) {
            if (storedAuthDetails.has(key)) {
                authDetails.put(key, storedAuthDetails.get(key));
            }
        }
    }

    /**
     * Records one error on the state row with IS_AUTHORIZED false; updateOAuthState reports
     * failure only through its return value, which is ignored here.
     */
    private void updateOauthError(String errorMessage, String state) throws Exception {
        JSONArray errorsArray = new JSONArray();
        errorsArray.put(JSONAPIUtil.getErrorObject(errorMessage));
        updateOAuthState(new JSONObject().put("errors", errorsArray), state, Boolean.FALSE);
    }

    /**
     * Returns -1 whenever fetchAndGetCredentialObject returns null, including after it persisted a
     * directly supplied access_token.
     */
    public Long fetchAndUpdateTokenFromAuthCode(JSONObject request, String consumerName) throws Exception {

        BaseCredential credential = fetchAndGetCredentialObject(request, consumerName);
        return credential != null ? credential.getAuthCredentialId() : -1l;
    }

    // Decodes the payload part of a JWT; null if the token is not a JWT
    private JSONObject getDecodedTokenPayload(String tokenPayload) {
        try {
            // A token without a dot fails the index, and a middle part that is not JSON fails
            // parsing; both reach the catch and give null. Base64.decodeBase64 accepts both the
            // standard and the URL-safe alphabet, and the bytes become text in the platform
            // default charset.
            String token = tokenPayload.split("\\.")[1];
            String decodedString = new String(Base64.decodeBase64(token));
            return new JSONObject(decodedString);
        } catch (Exception e) {
            return null;
        }
    }

    //Long accessTokenElapsedTime, Long delay value in seconds
    public boolean isTokenExpired(Long tokenElapsedTime, Long delay) {

        // null counts as expired and -1 as never expiring; updateToken and isCredentialRenewable
        // rely on these two values. Otherwise the expiry minus delay is compared with now, and an
        // expiry equal to now counts as expired.
        if (tokenElapsedTime == null) {
            return true;
        } else if (tokenElapsedTime == -1)
        {
            return false;
        }
        // Example: -2, which a JWT without exp leaves when a refresh token exists, has a different
        // digit count from the current time. It becomes (-2 - delay) * 1000, which lies before now
        // and so reads as expired.
        Date currentDate = new Date();
        Date expiryDate = new Date(getTokenExpiryTime(currentDate.getTime(), tokenElapsedTime, delay));
        return !expiryDate.after(currentDate);
    }

    /**
     * Expiry values arrive in milliseconds (expires_in, ISO instant) or in seconds (JWT or
     * introspection exp), so the unit is inferred from the digit count. Example with delay 600: a
     * value E with as many digits as the current millisecond time becomes E - 600,000, and a
     * shorter value S becomes (S - 600) * 1000.
     */
    private long getTokenExpiryTime(long currentTime, long tokenElapsedTime, long delay) {

        if // Current Time And Expires At Are In Milli Seconds
        (Long.toString(currentTime).length() == Long.toString(tokenElapsedTime).length()) {
            tokenElapsedTime = tokenElapsedTime - (delay * MILLIS);
        } else // Current Time In Milli Seconds And Expires At In Seconds
        {
            tokenElapsedTime = (tokenElapsedTime - delay) * MILLIS;
        }
        return tokenElapsedTime;
    }

    //Method To Update Access And Refresh Token Of Oauth2 Credentials Columns
    private void updateToken(JSONObject tokenObject, Oauth2Credentials oauth2Credential, JSONObject moduleProps) throws Exception {

        // Applies a token response to the credential. The expiry starts as null so that only
        // values found in this response count; each later step may replace it, and the last one to
        // set it wins. -2 marks a JWT access token without exp.
        oauth2Credential.setAccessTokenExpirationTime(null);
        String accessToken = tokenObject.optString("access_token");
        JSONObject accessTokenPayload = getDecodedTokenPayload(accessToken);
        if (accessTokenPayload != null) {
            // If Token Expires Dont Have "exp" In Response Use The Extracted Access Token
            Long accessTokenExpiryTime = accessTokenPayload.optLong("exp", -2); // In Seconds
            oauth2Credential.setAccessTokenExpirationTime(accessTokenExpiryTime);
        }

        // optString returns an empty string, not null, for a missing key, so an empty access token
        // also falls back to "token". The "exp" here is an ISO-8601 instant and is
        // stored in milliseconds.
        if(StringUtil.isNullOrEmpty(accessToken) && tokenObject.has("token")){
            accessToken = tokenObject.getString("token");
            Long accessTokenExpiryTime = Instant.parse(tokenObject.getString("exp")).toEpochMilli();
            oauth2Credential.setAccessTokenExpirationTime(accessTokenExpiryTime);
        }

        oauth2Credential.setAccessToken(accessToken);

        // "expires_in" In The Response Overrides The Expiry Taken From The Token
        if (tokenObject.has("expires_in")) {
            // Example: expires_in 3600 gives the current time plus 3,600,000 ms.
            Long accessTokenExpiry = tokenObject.getLong("expires_in"); // In Seconds
            accessTokenExpiry = (System.currentTimeMillis() + (accessTokenExpiry * MILLIS));
            oauth2Credential.setAccessTokenExpirationTime(accessTokenExpiry);
        }

        if (tokenObject.has("refresh_token")) {
            // getLong throws when a JWT refresh token has no exp, and the exception propagates; a
            // refresh token that is not a JWT leaves the refresh expiry unchanged.
            JSONObject refreshTokenPayload = getDecodedTokenPayload(tokenObject.getString("refresh_token"));
            if (refreshTokenPayload != null) {
                oauth2Credential.setRefreshTokenExpirationTime(refreshTokenPayload.getLong("exp"));
            }
            oauth2Credential.setRefreshToken(tokenObject.getString("refresh_token"));
        }

        // Introspection runs only when no expiry was found; its failure is logged at INFO and
        // leaves the expiry null.
        if (oauth2Credential.getAccessTokenExpirationTime() == null) {
            try {
                CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
                JSONObject introspectResponseObject = credentialExecutionInterface.introspectOAuthToken(oauth2Credential, moduleProps);
                if (introspectResponseObject.has("exp")) {
                    oauth2Credential.setAccessTokenExpirationTime(introspectResponseObject.getLong("exp"));
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Introspect Link not available " + e.getMessage(), e);

            }

        }

        // Without a refresh token, an unknown expiry (null or -2) becomes -1, which isTokenExpired
        // treats as never expired. With a refresh token, -2 stays and reads as expired, which
        // leads to renewal.
        if (StringUtil.isNullOrEmpty(oauth2Credential.getRefreshToken()) && (oauth2Credential.getAccessTokenExpirationTime() == null || oauth2Credential.getAccessTokenExpirationTime() == -2)) {
            oauth2Credential.setAccessTokenExpirationTime(-1l); //-2 used in code for expires in case of jwt token
        }

        // For the refresh-token grant subtype the refresh expiry is read again from the stored
        // refresh token, which covers responses that bring no new refresh_token.
        if (!StringUtil.isNullOrEmpty(oauth2Credential.getRefreshToken())
                && CredentialConstants.ADSOAuthType.REFRESH_TOKEN_GRANT.getOauthTypeName().equals(oauth2Credential.getSubType())) {
            JSONObject refreshTokenPayload = getDecodedTokenPayload(oauth2Credential.getRefreshToken());
            if (refreshTokenPayload != null) {
                oauth2Credential.setRefreshTokenExpirationTime(refreshTokenPayload.getLong("exp"));
            }
        }

        // Temporary credentials stay in memory. Stored ones get their rotation details updated
        // first and then their row rewritten through updateCredentialEntry.
        if (!oauth2Credential.isTempCred()) {
            updateRotationDetails(oauth2Credential, moduleProps);
            this.updateCredentialEntry(oauth2Credential);
        }
    }

    /**
     * Puts CLIENT_KEY, SECRET_KEY and REDIRECT_URI into authCodeProps for the token request.
     * AUTH_DETAILS with REDIRECT_URI is required, since getString throws without it. A null client
     * id means the client is not stored, so key and secret come from AUTH_DETAILS; otherwise they
     * are read from the client-details row and the id is added too.
     */
    private void setClientDetails(JSONObject authCodeProps, Long oauthClientCredentialId) throws Exception {

        authCodeProps.put("REDIRECT_URI", authCodeProps.getJSONObject("AUTH_DETAILS").getString("REDIRECT_URI"));
        if (oauthClientCredentialId == null) {
            authCodeProps.put("CLIENT_KEY", authCodeProps.getJSONObject("AUTH_DETAILS").get("CLIENT_KEY"));
            authCodeProps.put("SECRET_KEY", authCodeProps.getJSONObject("AUTH_DETAILS").get("SECRET_KEY"));
            return;
        }
        Row clientDetailsRow = DBUtil.getRowFromTable("ADSCredentialsOauthClientDetails",
                new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID"), oauthClientCredentialId, 0));
        authCodeProps.put("OAUTH_CREDENTIAL_CLIENT_ID", oauthClientCredentialId);
        authCodeProps.put("CLIENT_KEY", clientDetailsRow.get("CLIENT_ID"));
        authCodeProps.put("SECRET_KEY", clientDetailsRow.get("CLIENT_SECRET"));
        authCodeProps.put("REDIRECT_URI", authCodeProps.getJSONObject("AUTH_DETAILS").getString("REDIRECT_URI"));
    }

    public static DataObject getStateDO(String state) throws DataAccessException {
        Criteria stateCriteria = new Criteria(Column.getColumn("ADSCredentialsOauthClientState", "STATE"), state, 0);
        return DBHandler.getPersistenceObject().get("ADSCredentialsOauthClientState", stateCriteria);
    }

    /**
     * Returns null for an unknown state, which yields no rows for the table, instead of failing on
     * getFirstRow.
     */
    public static Row getStateRow(String state) throws Exception {

        DataObject stateDO = getStateDO(state);
        if (stateDO.containsTable("ADSCredentialsOauthClientState")) {
            return stateDO.getFirstRow("ADSCredentialsOauthClientState");
        } else {
            return null;
        }
    }

    /**
     * Unlike the String variant, this one does no table check before getRow.
     */
    public static Row getStateRow(Long stateId) throws Exception {

        return DBUtil.getDataObject("ADSCredentialsOauthClientState", "STATE_ID", stateId).getRow("ADSCredentialsOauthClientState");
    }

    /**
     * Records rotation data after each token update of a stored credential. With no rotation row
     * yet, one is created from moduleProps and FREQUENCY (default DAYS_15), and moduleProps must
     * then be non-null, otherwise the failure is logged and skipped. LAST_UPDATED_TIME is set to
     * now in both branches. VALIDITY is the access-token expiry when a refresh expiry is known,
     * else now plus the frequency; with no FREQUENCY given, that is now + 1,296,000,000 ms. Errors
     * never reach the caller.
     */
    private void updateRotationDetails(Oauth2Credentials authCredential, JSONObject moduleProps) throws Exception {
        try {
            DataObject rotationDetailsDO = DBUtil.getDataObject("ADSCredentialsRotationProps", "AUTH_CREDENTIAL_ID", authCredential.getAuthCredentialId());
            DataObject authCredentialDO = DBUtil.getDataObject("ADSAuthCredentials", "AUTH_CREDENTIAL_ID", authCredential.getAuthCredentialId());
            Persistence persistence = DBHandler.getPersistenceObject();
            if (!rotationDetailsDO.containsTable("ADSCredentialsRotationProps")) {

                rotationDetailsDO = new WritableDataObject();
                Row rotationDetailsRow = new Row("ADSCredentialsRotationProps");
                rotationDetailsRow.set("AUTH_CREDENTIAL_ID", authCredential.getAuthCredentialId());
                rotationDetailsRow.set("MODULE_PROPS", moduleProps.toString());
                rotationDetailsRow.set("FREQUENCY", moduleProps.optLong("FREQUENCY", DAYS_15));
                Row authCredentialsRow = authCredentialDO.getRow("ADSAuthCredentials");
                authCredentialsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                authCredentialsRow.set("VALIDITY", authCredential.getRefreshTokenExpirationTime() != null ? authCredential.getAccessTokenExpirationTime() : (System.currentTimeMillis() + moduleProps.optLong("FREQUENCY", DAYS_15)));
                authCredentialDO.updateRow(authCredentialsRow);
                rotationDetailsDO.addRow(rotationDetailsRow);
            } else {
                Row authCredentialRow = authCredentialDO.getRow("ADSAuthCredentials");
                Row rotationDetailsRow = rotationDetailsDO.getRow("ADSCredentialsRotationProps");
                authCredentialRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                authCredentialRow.set("VALIDITY", authCredential.getRefreshTokenExpirationTime() != null ? authCredential.getAccessTokenExpirationTime() : (System.currentTimeMillis() + (Long) rotationDetailsRow.get("FREQUENCY")));
                authCredentialDO.updateRow(authCredentialRow);
            }
            persistence.update(rotationDetailsDO);
            persistence.update(authCredentialDO);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error Occurred while update RotationProps :: " + ex.getMessage(), ex);             //NO I18N
        }
    }

    /**
     * Renews first, then sends a revoke request for the stored credential. The booleans from both
     * calls are ignored, and an exception from renewal stops the method before the revoke.
     */
    @Override
    public void rotateCredential(BaseCredential credential, JSONObject moduleProps, String consumerName) throws Exception {
        this.renewCredential(credential, consumerName);
        this.revokeCredential(credential.getAuthCredentialId(), consumerName, moduleProps);
    }

    /**
     * Renewable when the access token has a real expiry (neither null nor -1), when a subtype
     * allows a fresh token request, or when a refresh token exists. Example: no refresh token, no
     * subtype and expiry -1 give false.
     */
    @Override
    public boolean isCredentialRenewable(BaseCredential oauth2Credential) {
        return (((Oauth2Credentials) oauth2Credential).getAccessTokenExpirationTime() != null && ((Oauth2Credentials) oauth2Credential).getAccessTokenExpirationTime() != -1) || (oauth2Credential.getSubType() != null) || (((Oauth2Credentials) oauth2Credential).getRefreshToken() != null);
    }

    /**
     * Example: a millisecond expiry E reads as expired once the current time reaches E - 600,000,
     * and a null expiry always reads as expired.
     */
    @Override
    public boolean isCredentialExpired(BaseCredential credential) {
        return this.isTokenExpired(((Oauth2Credentials) credential).getAccessTokenExpirationTime(), (10l * 60l)); //10 Minutes Grace Period, In Seconds
    }

    /**
     * True when some credential of the named auth type uses a client-details row whose CLIENT_ID
     * equals key. When authCredentialId is given, an extra condition on that credential id is
     * added to the match.
     */
    @Override
    public boolean isDuplicateCredential(Object key, String authType, Long authCredentialId) throws Exception {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentialTypes"));
        selectQuery.addJoin(new Join("ADSAuthCredentialTypes", "ADSAuthCredentials",
                new String[]{"AUTH_TYPE_ID"}, new String[]{"AUTH_TYPE_ID"}, 2));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials",
                new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 2));
        selectQuery.addJoin(new Join("ADSOAuth2AuthCredentials", "ADSCredentialsOauthClientDetails",
                new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"}, new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"), authType, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "CLIENT_ID"), key, 0));
        if (authCredentialId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSOAuth2AuthCredentials", "AUTH_CREDENTIAL_ID"), authCredentialId, 1));
        }
        selectQuery.setCriteria(criteria);
        return !DBHandler.getPersistenceObject().get(selectQuery).isEmpty();
    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        return new Oauth2Credentials();
    }

    /**
     * Builds the provider authorization URL and stores a state row for the callback. Call a
     * constructor, then setAuthorizationUrl, setRedirectUrl and setAdditionalParams, optionally
     * setParamsArray, and then build; only after build do getStateId and getRequestUrl return
     * values.
     */
    public static class OAuthAuthorizationRequest {

        private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(OAuthAuthorizationRequest.class.getName());

        private static final String RESPONSE_TYPE = "code";
        private static final String RESPONSE_TYPE_KEY = "response_type";
        private static final String STATE_KEY = "STATE";
        private static final String STATE = "state";
        private static final String CLIENT_ID = "client_id";
        private static final String REDIRECT_URI = "redirect_uri";
        private static final String SPACE = " ";
        private static final String HYPHEN = "-";
        private static final String ADD = "+";
        private static final String URL_ENCODED_ADD = "%20";
        private static final String COLON = ":";
        private static final String URL_ENCODED_COLON = "%3A";
        private static final String FWD_SLASH = "/";
        private static final String URL_ENCODED_FWD_SLASH = "%2F";
        private static final String UUID_KEY = "UUID";
        private static final String SCOPE = "scope";

        /**
         * Null when the request is built from a client id and scopes, in which case the state row
         * stores no client id.
         */
        private Long oauthClientDetailsId;
        private String requestUrl;
        private String authorizationUrl;
        private JSONArray scopes;
        /**
         * Flat key/value pairs appended to the URL, so the array must have an even length.
         */
        private String[] paramsArray;
        private String clientId;
        private String redirectUrl;
        private String state;
        private Long stateId;
        private JSONObject additionalParams;

        public void setAuthorizationUrl(String authorizationUrl) {
            this.authorizationUrl = authorizationUrl;
        }

        public void setScopes(JSONArray scopes) {
            this.scopes = scopes;
        }

        public void setParamsArray(String[] paramsArray) {
            this.paramsArray = paramsArray;
        }

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setAdditionalParams(JSONObject additionalParams) {
            this.additionalParams = additionalParams;
        }

        public String getAuthorizationUrl() {
            return authorizationUrl;
        }

        public JSONArray getScopes() {
            return scopes;
        }

        public String[] getParamsArray() {
            return paramsArray;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public String getState() {
            return state;
        }

        public Long getStateId() {
            return stateId;
        }

        public String getRequestUrl() {
            return requestUrl;
        }

        public String getClientId() {
            return clientId;
        }

        public JSONObject getAdditionalParams() {
            return additionalParams;
        }

        public OAuthAuthorizationRequest() {
        }

        /**
         * Loads CLIENT_ID and the scope strings of the client through the scope mapping tables.
         * When no row matches, or the query fails and is logged, clientId and scopes stay null.
         */
        public OAuthAuthorizationRequest(Long oauthClientDetailsId) {
            try {

                this.oauthClientDetailsId = oauthClientDetailsId;
                SelectQuery oauthClientDetailsQuery = DBUtil.getJoinQuery("ADSCredentialsOauthClientDetails", "ADSOAuthClientVsScopeMapping", "OAUTH_CREDENTIAL_CLIENT_ID", "OAUTH_CREDENTIAL_CLIENT_ID", 2, null);
                oauthClientDetailsQuery.addJoin(new Join("ADSOAuthClientVsScopeMapping", "ADSCredentialsOauthScopes",
                        new String[]{"SCOPE_ID"}, new String[]{"SCOPE_ID"}, 2));
                oauthClientDetailsQuery.setCriteria(new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID"), oauthClientDetailsId, 0));
                oauthClientDetailsQuery.addSelectColumn(Column.getColumn("ADSCredentialsOauthClientDetails", "*"));
                oauthClientDetailsQuery.addSelectColumn(Column.getColumn("ADSCredentialsOauthScopes", "*"));
                DataObject oauthClientDetailsDO = DBHandler.getPersistenceObject().get(oauthClientDetailsQuery);
                if (!oauthClientDetailsDO.isEmpty()) {
                    Row oauthClientDetailsRow = oauthClientDetailsDO.getFirstRow("ADSCredentialsOauthClientDetails");
                    Iterator<Row> oauthScopesIterator = oauthClientDetailsDO.getRows("ADSCredentialsOauthScopes");
                    JSONArray scopes = new JSONArray();
                    while (oauthScopesIterator.hasNext()) {
                        Row oauthScopesRow = oauthScopesIterator.next();
                        scopes.put(oauthScopesRow.get("SCOPES"));

                    }
                    this.scopes = scopes;
                    this.clientId = (String) oauthClientDetailsRow.get("CLIENT_ID");
                }

            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception occurred while getting Data From DB : " + ex.getMessage(), ex); //NO I18N
            }
        }

        public OAuthAuthorizationRequest(String clientId, JSONArray scopes) {
            this.clientId = clientId;
            this.scopes = scopes;
        }

        public void build() throws Exception {

            // A STATE in additionalParams is reused; otherwise a random UUID without hyphens, 32
            // hex characters, is generated.
            state = additionalParams.has(STATE_KEY) ? additionalParams.getString(STATE_KEY) : UUID.randomUUID().toString().replace(HYPHEN, "");

            URIBuilder uriBuilder = new URIBuilder(authorizationUrl);
            uriBuilder.setCharset(StandardCharsets.UTF_8);
            uriBuilder.addParameter(CLIENT_ID, clientId);
            uriBuilder.addParameter(REDIRECT_URI, redirectUrl);
            // Parameters appear in this order: client_id, redirect_uri, response_type, scope,
            // state, then the extra pairs.
            uriBuilder.addParameter(RESPONSE_TYPE_KEY, RESPONSE_TYPE);

            addScopes(uriBuilder);

            uriBuilder.addParameter(STATE, state);
            addQueryParams(uriBuilder);
            requestUrl = uriBuilder.toString().replace(ADD, URL_ENCODED_ADD); //URL Builder Isn't Escaping "+" And Takes As Blank

            requestUrl = requestUrl.replace(URL_ENCODED_COLON, COLON); //URL Builder Is Encoding ":"
            requestUrl = requestUrl.replace(URL_ENCODED_FWD_SLASH, FWD_SLASH); //URL Builder Is Encoding "/"

            // REDIRECT_URI is stored in the auth details because setClientDetails reads it from
            // there at callback time.
            additionalParams.put("REDIRECT_URI", redirectUrl);
            // The state row is keyed by UUID from additionalParams when present, else by the state
            // in the URL; the callback looks the row up by the state value it receives.
            this.stateId = createEntryForStateValue(additionalParams.optString(UUID_KEY, state), this.oauthClientDetailsId, additionalParams);

        }

        //Adding Query Parameters
        private void addQueryParams(URIBuilder uriBuilder) throws IOException {
            // Example: {"a","1","b","2"} adds a=1 and b=2; an odd length throws
            // ArrayIndexOutOfBoundsException on the last key.
            if (paramsArray != null) {
                for (int itr = 0; itr < paramsArray.length; itr += 2) {
                    uriBuilder.addParameter(paramsArray[itr], paramsArray[itr + 1]);
                }
            }
        }

        //Adding Scopes
        private void addScopes(URIBuilder uriBuilder) throws Exception {

            // Example: ["read","write"] becomes "read write", which URIBuilder encodes as
            // "read+write" and build then turns into "read%20write". A null or empty array adds no
            // scope parameter.
            StringBuilder scopeString = new StringBuilder();
            if (scopes != null && scopes.length() > 0) {
                int itr;
                for (itr = 0; itr < scopes.length() - 1; itr++) {
                    scopeString.append(scopes.getString(itr)).append(SPACE);
                }
                scopeString.append(scopes.getString(itr));
                uriBuilder.addParameter(SCOPE, scopeString.toString());
            }
        }

        /**
         * The generated STATE_ID is read from the row after the add. On failure the error is
         * logged and null is returned, so getStateId then gives null.
         */
        private static Long createEntryForStateValue(String state, Long oauthCredentialClientId, JSONObject tokenDetails) throws DataAccessException {
            try {
                Row oauthStateRow = new Row("ADSCredentialsOauthClientState");
                oauthStateRow.set("STATE", state);
                oauthStateRow.set("TIMESTAMP", System.currentTimeMillis());
                oauthStateRow.set("OAUTH_CREDENTIAL_CLIENT_ID", oauthCredentialClientId);
                oauthStateRow.set("AUTH_DETAILS", tokenDetails.toString());

                Persistence persistence = DBHandler.getPersistenceObject();
                DataObject oauthStateDO = persistence.constructDataObject();
                oauthStateDO.addRow(oauthStateRow);
                persistence.add(oauthStateDO);
                return (Long) oauthStateRow.get("STATE_ID");
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred while adding state to DB :: " + ex.getMessage(), ex); //NO I18N
            }
            return null;
        }
    }
}

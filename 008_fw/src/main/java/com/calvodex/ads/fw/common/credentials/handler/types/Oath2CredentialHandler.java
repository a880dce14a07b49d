/*
 * Stores and loads credentials made of a client key and a secret key. Each one is kept as a shared
 * ADSAuthCredentials row from the parent handler plus an ADSOAuth2AuthCredentials row linked by
 * AUTH_CREDENTIAL_ID. Request JSON becomes an unsaved credential in getCustomCredential.
 * createNewCredentialEntry adds both rows and can save them, and getCredential rebuilds the
 * credential through the join from getQuery. Update and delete act on the stored rows by
 * identifier, and getInstance hands out one shared object.
 */
package com.calvodex.ads.fw.common.credentials.handler.types;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Oath2CredentialHandler extends BaseCredentialHandler {


    private static final Logger LOGGER = Logger.getLogger(Oath2CredentialHandler.class.getName());
    /**
     * Created lazily by getInstance. Only the first caller's credential type is used, and later
     * calls return this object unchanged.
     */
    private static Oath2CredentialHandler instance = null;


    protected Oath2CredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }


    public static synchronized BaseCredentialHandler getInstance(CredentialType credentialType) {
        if(instance == null) {
            instance = new Oath2CredentialHandler(credentialType);
        }
        return instance;
    }


    @Override
    public BaseCredential getCustomCredential(JSONObject reqJsonObject) throws JSONException {
        Oauth2Credentials oauth2Credentials = new Oauth2Credentials();
        // CLIENT_KEY is preferred and ACCESS_KEY is the fallback. If both are missing, optString
        // yields an empty string and no exception is raised. SECRET_KEY is read with getString, so
        // it is required and its absence throws JSONException.
        oauth2Credentials.setClientKey(reqJsonObject.optString("CLIENT_KEY", reqJsonObject.optString("ACCESS_KEY")));
        oauth2Credentials.setSecretKey(reqJsonObject.getString("SECRET_KEY"));
        oauth2Credentials.setCredentialType(this.credentialType);
        return oauth2Credentials;
    }


    @Override
    public void updateCredentialEntry(BaseCredential cred) throws Exception {
        // Both key columns are rewritten on every update, and only in the OAuth2 table.
        Criteria cri = new Criteria(Column.getColumn("ADSOAuth2AuthCredentials", "AUTH_CREDENTIAL_ID"),
                cred.getAuthCredentialId(), 0);

        Map<String, Object> details = new HashMap<>();
        details.put("CLIENT_KEY", ((Oauth2Credentials) cred).getClientKey());
        details.put("SECRET_KEY", ((Oauth2Credentials) cred).getSecretKey());

        executeUpdateQuery("ADSOAuth2AuthCredentials", details, cri);
    }


    @Override
    public DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean persist) throws Exception {
        // The parent adds the base row. Its AUTH_CREDENTIAL_ID is copied into the OAuth2 row so
        // the two can be joined later.
        Row baseCredRow = super.addAndGetBaseCredentialRow(dataObject);
        Row oauth2CredRow = new Row("ADSOAuth2AuthCredentials");
        oauth2CredRow.set("CLIENT_KEY", ((Oauth2Credentials) cred).getClientKey());
        oauth2CredRow.set("SECRET_KEY", ((Oauth2Credentials) cred).getSecretKey());
        oauth2CredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        dataObject.addRow(oauth2CredRow);
        // Without persist, the rows stay in dataObject for the caller to save and cred keeps no
        // identifier. With persist, the identifier is taken from the saved object that add
        // returns.
        if(persist) {
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            cred.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dataObject;
    }


    @Override
    public BaseCredential getCredential(Long credentialId) throws Exception {
        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"),
                credentialId, 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        // The query filters the base table by credentialId and joins on the same column, so this
        // row belongs to that credential.
        Row oauth2CredRow = dataObject.getRow("ADSOAuth2AuthCredentials");
        Oauth2Credentials oauth2Credentials = new Oauth2Credentials();
        oauth2Credentials.setAuthCredentialId((Long) oauth2CredRow.get("AUTH_CREDENTIAL_ID"));
        oauth2Credentials.setClientKey((String) oauth2CredRow.get("CLIENT_KEY"));
        oauth2Credentials.setSecretKey((String) oauth2CredRow.get("SECRET_KEY"));
        oauth2Credentials.setCredentialType(this.credentialType);
        return oauth2Credentials;
    }


    @Override
    public SelectQuery getQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials",
                new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSOAuth2AuthCredentials", "*"));
        return selectQuery;
    }


    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        // The caller's tableNames are ignored in favour of this handler's own pair, with the
        // OAuth2 table named before the base table.
        return super.deleteCredential(credentialId, "ADSOAuth2AuthCredentials", "ADSAuthCredentials");
    }


}

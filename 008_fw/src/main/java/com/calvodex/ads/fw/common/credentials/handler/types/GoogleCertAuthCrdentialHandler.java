/*
 * Handles Google certificate credentials stored as a typed ADSAuthCredentials row plus one
 * ADSGoogleCertAuthCredentials row keyed by the same AUTH_CREDENTIAL_ID. Request JSON becomes a
 * GoogleCertAuthCredential, which is created, read back, updated by the shared executeUpdateQuery
 * and deleted across both tables. The client key is held in the CLIENT_ID column on every write
 * and read. A single shared handler instance is kept per process.
 */
package com.calvodex.ads.fw.common.credentials.handler.types;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.types.GoogleCertAuthCredential;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Google certificate auth credentials.
 * Used to load credentials from DB, Update, Delete credentials.
 */
public class GoogleCertAuthCrdentialHandler extends BaseCredentialHandler {

    private static final Logger LOGGER = Logger.getLogger(GoogleCertAuthCrdentialHandler.class.getName());

    private static GoogleCertAuthCrdentialHandler instance = null;


    protected GoogleCertAuthCrdentialHandler(CredentialType credentialType) {
        super(credentialType);
    }

    /**
     * Only the first call's credentialType is used; later calls return the same instance whatever
     * type they pass.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType credentialType) {
        if (instance == null) {
            instance = new GoogleCertAuthCrdentialHandler(credentialType);
        }
        return instance;
    }

    @Override
    public BaseCredential getCustomCredential(JSONObject reqJsonObject) throws JSONException {
        GoogleCertAuthCredential googleCredentials = new GoogleCertAuthCredential();
        // CLIENT_KEY is preferred, falling back to CLIENT_ID, and to an empty string when neither
        // key is present.
        googleCredentials.setClientKey(reqJsonObject.optString("CLIENT_KEY", reqJsonObject.optString("CLIENT_ID")));
        // getString throws JSONException if PRIVATE_KEY, PRIVATE_KEY_ID or CLIENT_EMAIL is
        // missing, so those three are required.
        googleCredentials.setPrivateKey(reqJsonObject.getString("PRIVATE_KEY"));
        googleCredentials.setPrivateKeyId(reqJsonObject.getString("PRIVATE_KEY_ID"));
        googleCredentials.setClientEmail(reqJsonObject.getString("CLIENT_EMAIL"));
        googleCredentials.setCredentialType(this.credentialType);
        return googleCredentials;
    }

    @Override
    public void updateCredentialEntry(BaseCredential cred) throws Exception {
        // Map keys are column names, so the client key goes into CLIENT_ID; every field is
        // overwritten, including nulls.
        Criteria criteria = new Criteria(Column.getColumn("ADSGoogleCertAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), QueryConstants.EQUAL);
        Map<String, Object> details = new HashMap<>();
        details.put("PRIVATE_KEY", ((GoogleCertAuthCredential) cred).getPrivateKey());
        details.put("PRIVATE_KEY_ID", ((GoogleCertAuthCredential) cred).getPrivateKeyId());
        details.put("CLIENT_EMAIL", ((GoogleCertAuthCredential) cred).getClientEmail());
        details.put("CLIENT_ID", ((GoogleCertAuthCredential) cred).getClientKey());
        executeUpdateQuery("ADSGoogleCertAuthCredentials", details, criteria);
    }

    @Override
    public DataObject createNewCredentialEntry(BaseCredential credential, DataObject dataObject, boolean create) throws Exception {
        // The base row is added first so the certificate row can copy its AUTH_CREDENTIAL_ID; both
        // rows go into the same DataObject.
        Row baseCredRow = super.addAndGetBaseCredentialRow(dataObject);
        Row googleCredRow = new Row("ADSGoogleCertAuthCredentials");
        googleCredRow.set("CLIENT_ID", ((GoogleCertAuthCredential)credential).getClientKey());
        googleCredRow.set("PRIVATE_KEY", ((GoogleCertAuthCredential)credential).getPrivateKey());
        googleCredRow.set("PRIVATE_KEY_ID", ((GoogleCertAuthCredential)credential).getPrivateKeyId());
        googleCredRow.set("CLIENT_EMAIL", ((GoogleCertAuthCredential)credential).getClientEmail());
        googleCredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        dataObject.addRow(googleCredRow);
        // With create false the caller must persist the DataObject; otherwise the stored id is
        // written back onto credential.
        if (create) {
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            credential.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dataObject;
    }

    @Override
    public BaseCredential getCredential(Long credentialId) throws Exception {
        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials","AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        // All fields, including the id, are read from the certificate row, so no base-table values
        // beyond the filter are used.
        Row googleCredRow = dataObject.getRow("ADSGoogleCertAuthCredentials");
        GoogleCertAuthCredential googleCredentials = new GoogleCertAuthCredential();
        googleCredentials.setAuthCredentialId((Long)googleCredRow.get("AUTH_CREDENTIAL_ID"));
        googleCredentials.setClientKey((String)googleCredRow.get("CLIENT_ID"));
        googleCredentials.setPrivateKey((String)googleCredRow.get("PRIVATE_KEY"));
        googleCredentials.setPrivateKeyId((String)googleCredRow.get("PRIVATE_KEY_ID"));
        googleCredentials.setClientEmail((String)googleCredRow.get("CLIENT_EMAIL"));
        googleCredentials.setCredentialType(this.credentialType);
        return googleCredentials;
    }

    @Override
    public SelectQuery getQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        // The left join keeps the base row even when no certificate row exists for it.
        selectQuery.addJoin(new Join("ADSAuthCredentials","ADSGoogleCertAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"},Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSGoogleCertAuthCredentials","*"));
        return selectQuery;
    }

    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        // The passed table names are replaced so both the certificate row and its base row are
        // deleted.
        return super.deleteCredential(credentialId,  "ADSGoogleCertAuthCredentials", "ADSAuthCredentials");
    }

}

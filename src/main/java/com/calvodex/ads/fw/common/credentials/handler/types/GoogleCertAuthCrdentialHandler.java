/*
 * Handles Google service-account style credentials made of a client key, a private key, a private
 * key id and a client email. All four values live in one ADSGoogleCertAuthCredentials row, which
 * is keyed by the same AUTH_CREDENTIAL_ID as its base ADSAuthCredentials row. Request JSON becomes
 * a credential object through getCredential. createNewCredentialEntry writes that object as rows,
 * updateCredential and the id-based getCredential use getQuery's join to reach the stored row, and
 * deleteCredential removes both tables.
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
import com.calvodex.ads.fw.common.credentials.types.GoogleCertAuthCredential;
import com.calvodex.ads.fw.common.db.DBHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCertAuthCrdentialHandler extends BaseCredentialHandler {

    private static GoogleCertAuthCrdentialHandler instance = null;

    public GoogleCertAuthCrdentialHandler(CredentialType credentialType) {
        super(credentialType);
    }

    /**
     * Lazily creates a single shared handler. Any credentialType passed after the first call is
     * ignored.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType credentialType) {
        if (instance == null) {
            instance = new GoogleCertAuthCrdentialHandler(credentialType);
        }
        return instance;
    }

    @Override
    public BaseCredential getCredential( JSONObject reqJsonObject) throws JSONException
    {
        GoogleCertAuthCredential googleCredentials = new GoogleCertAuthCredential();
        // CLIENT_KEY is preferred, with CLIENT_ID as the fallback. If both are absent, optString
        // gives an empty string.
        googleCredentials.setClientKey(reqJsonObject.optString("CLIENT_KEY",reqJsonObject.optString("CLIENT_ID")));
        // getString throws JSONException when PRIVATE_KEY, PRIVATE_KEY_ID or CLIENT_EMAIL is
        // missing, so all three are required.
        googleCredentials.setPrivateKey(reqJsonObject.getString("PRIVATE_KEY"));
        googleCredentials.setPrivateKeyId(reqJsonObject.getString("PRIVATE_KEY_ID"));
        googleCredentials.setClientEmail(reqJsonObject.getString("CLIENT_EMAIL"));
        return googleCredentials;
    }
    /**
     * Loads the joined rows by id and rewrites all four fields on the first Google row. The client
     * key is stored in the CLIENT_ID column. The method makes no persistence call itself.
     */
    @Override
    public DataObject updateCredential(BaseCredential cred) throws Exception
    {
        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Row row = dataObject.getFirstRow("ADSGoogleCertAuthCredentials");
        row.set("PRIVATE_KEY", ((GoogleCertAuthCredential) cred).getPrivateKey());
        row.set("PRIVATE_KEY_ID", ((GoogleCertAuthCredential) cred).getPrivateKeyId());
        row.set("CLIENT_EMAIL", ((GoogleCertAuthCredential) cred).getClientEmail());
        row.set("CLIENT_ID", ((GoogleCertAuthCredential) cred).getClientKey());
        dataObject.updateRow(row);
        return dataObject;
    }

    @Override
    public DataObject createNewCredentialEntry(BaseCredential credential, DataObject dataObject, boolean persist) throws Exception
    {
        Row baseCredRow = super.addAndGetBaseCredentialRow(credential, dataObject);
        Row googleCredRow = new Row("ADSGoogleCertAuthCredentials");
        googleCredRow.set("CLIENT_ID", ((GoogleCertAuthCredential) credential).getClientKey());
        googleCredRow.set("PRIVATE_KEY", ((GoogleCertAuthCredential) credential).getPrivateKey());
        googleCredRow.set("PRIVATE_KEY_ID", ((GoogleCertAuthCredential) credential).getPrivateKeyId());
        googleCredRow.set("CLIENT_EMAIL", ((GoogleCertAuthCredential) credential).getClientEmail());
        // The Google row takes its AUTH_CREDENTIAL_ID from the base row just added, which ties the
        // two rows together.
        googleCredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        dataObject.addRow(googleCredRow);
        // Without persist, the rows stay only in the caller's DataObject and no id is set on the
        // credential.
        if(persist)
        {
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            credential.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dataObject;
    }

    @Override
    public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception {

        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, 0));
        dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));
        // Only the Google row is read. The id comes from that row, and no status from the base row
        // is copied onto the credential.
        Row googleCredRow = dataObject.getRow("ADSGoogleCertAuthCredentials");
        GoogleCertAuthCredential googleCredentials = new GoogleCertAuthCredential();
        googleCredentials.setAuthCredentialId((Long) googleCredRow.get("AUTH_CREDENTIAL_ID"));
        googleCredentials.setClientKey((String) googleCredRow.get("CLIENT_ID"));
        googleCredentials.setPrivateKey((String) googleCredRow.get("PRIVATE_KEY"));
        googleCredentials.setPrivateKeyId((String) googleCredRow.get("PRIVATE_KEY_ID"));
        googleCredentials.setClientEmail((String) googleCredRow.get("CLIENT_EMAIL"));
        googleCredentials.setCredentialType(this.credentialType);
        return googleCredentials;
    }

    @Override
    public SelectQuery getQuery() {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        // A single join on AUTH_CREDENTIAL_ID links the base table to the Google table, and all
        // columns of both tables are selected.
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSGoogleCertAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSGoogleCertAuthCredentials", "*"));
        return selectQuery;

    }

    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        // The caller's tableNames are ignored. The Google table is listed ahead of the base table.
        return super.deleteCredential(credentialId, "ADSGoogleCertAuthCredentials", "ADSAuthCredentials");
    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        return new GoogleCertAuthCredential();
    }
}

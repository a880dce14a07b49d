/*
 * Stores and loads token credentials as two linked rows: a shared ADSAuthCredentials row built by
 * the parent handler and an ADSKeyBasedAuthCredentials row holding AUTH_TOKEN under the same
 * AUTH_CREDENTIAL_ID. getCustomCredential turns request JSON into an unsaved credential.
 * createNewCredentialEntry adds both rows and can save them, and getCredential reads them back
 * through the join from getQuery. Update and delete then work on the stored rows by identifier.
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
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyBasedCredentialHandler extends BaseCredentialHandler {


    private static final Logger LOGGER = Logger.getLogger(KeyBasedCredentialHandler.class.getName());
    /**
     * Created lazily by getInstance. The credential type passed on the first call is kept, and
     * later callers get this same object whatever type they pass.
     */
    private static KeyBasedCredentialHandler instance = null;


    protected KeyBasedCredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }


    /**
     * Synchronized so that two first callers cannot each build and store a separate instance.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType credentialType) {
        if(instance == null) {
            instance = new KeyBasedCredentialHandler(credentialType);
        }
        return instance;
    }


    @Override
    public BaseCredential getCustomCredential(JSONObject reqJsonObject) throws JSONException {
        KeyBasedCredentials credentials = new KeyBasedCredentials();
        // getString throws JSONException when AUTH_TOKEN is absent, so a request without a token
        // fails here.
        credentials.setAuthToken(reqJsonObject.getString("AUTH_TOKEN"));
        credentials.setCredentialType(this.credentialType);
        return credentials;
    }


    @Override
    public void updateCredentialEntry(BaseCredential cred) throws Exception {
        // Only the token table is updated; the matching ADSAuthCredentials row is left as it is.
        Criteria cri = new Criteria(Column.getColumn("ADSKeyBasedAuthCredentials", "AUTH_CREDENTIAL_ID"),
                cred.getAuthCredentialId(), 0);

        Map<String, Object> details = new HashMap<>();
        details.put("AUTH_TOKEN", ((KeyBasedCredentials) cred).getAuthToken());

        executeUpdateQuery("ADSKeyBasedAuthCredentials", details, cri);
    }


    @Override
    public DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean persist) throws Exception {
        // The parent adds the shared base row to dataObject. Copying its AUTH_CREDENTIAL_ID into
        // the token row links the two rows.
        Row baseCredRow = super.addAndGetBaseCredentialRow(dataObject);
        Row keyBasedCredRow = new Row("ADSKeyBasedAuthCredentials");
        keyBasedCredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        keyBasedCredRow.set("AUTH_TOKEN", ((KeyBasedCredentials) cred).getAuthToken());
        dataObject.addRow(keyBasedCredRow);
        // With persist false the rows live only in dataObject and cred gets no identifier, so a
        // caller can add more rows and save them all later. With persist true the identifier is
        // read from the object that add returns.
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
        Row keyBasedCredRow = dataObject.getRow("ADSKeyBasedAuthCredentials");
        KeyBasedCredentials keyBasedCredentials = new KeyBasedCredentials();
        keyBasedCredentials.setAuthCredentialId((Long) keyBasedCredRow.get("AUTH_CREDENTIAL_ID"));
        keyBasedCredentials.setAuthToken((String) keyBasedCredRow.get("AUTH_TOKEN"));
        keyBasedCredentials.setCredentialType(this.credentialType);
        return keyBasedCredentials;
    }


    @Override
    public SelectQuery getQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSKeyBasedAuthCredentials",
                new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSKeyBasedAuthCredentials", "*"));
        return selectQuery;
    }


    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        // The tableNames argument is ignored. This handler always names its own two tables, with
        // the token table before the base table it points to.
        return super.deleteCredential(credentialId, "ADSKeyBasedAuthCredentials", "ADSAuthCredentials");
    }


}

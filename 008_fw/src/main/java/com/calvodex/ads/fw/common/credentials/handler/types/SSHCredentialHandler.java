/*
 * Stores and loads SSH login details: user name, auth challenge and port. They live in an
 * ADSSSHAuthCredentials row linked to a shared ADSAuthCredentials row by AUTH_CREDENTIAL_ID.
 * Create, update and read follow the same steps as the other credential handlers. Update and read
 * also call two empty protected hooks, which lets a subclass store extra columns in the same row
 * without rewriting these methods.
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
import com.calvodex.ads.fw.common.credentials.types.SSHCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SSHCredentialHandler extends BaseCredentialHandler {


    private static final Logger LOGGER = Logger.getLogger(SSHCredentialHandler.class.getName());
    /**
     * Created lazily by getInstance. A subclass that declares its own static field gets a separate
     * singleton.
     */
    private static SSHCredentialHandler instance = null;


    protected SSHCredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }


    public static synchronized SSHCredentialHandler getInstance(CredentialType credentialType) {
        if(instance == null) {
            instance = new SSHCredentialHandler(credentialType);
        }
        return instance;
    }


    @Override
    public BaseCredential getCustomCredential(JSONObject reqJsonObject) throws JSONException {
        SSHCredentials cred = new SSHCredentials();
        // With a null default, a missing USERNAME or AUTH_CHALLENGE stays null instead of becoming
        // an empty string. optInt leaves PORT at 0 when it is missing or not numeric.
        cred.setUserName(getValue(reqJsonObject.optString("USERNAME", null)));
        cred.setAuthChallenge(reqJsonObject.optString("AUTH_CHALLENGE", null));
        cred.setPort(reqJsonObject.optInt("PORT"));
        cred.setCredentialType(this.credentialType);
        return cred;
    }


    /**
     * Hook called by updateCredentialEntry after the three SSH columns are in the map. It does
     * nothing here, and a subclass puts its own columns into the same update.
     */
    protected void addAdditionalDetailsToUpdate(BaseCredential cred, Map<String, Object> details) {}


    @Override
    public void updateCredentialEntry(BaseCredential cred) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("ADSSSHAuthCredentials", "AUTH_CREDENTIAL_ID"),
                cred.getAuthCredentialId(), 0);

        Map<String, Object> details = new HashMap<>();
        details.put("USERNAME", ((SSHCredentials)cred).getUserName());
        details.put("AUTH_CHALLENGE", ((SSHCredentials)cred).getAuthChallenge());
        details.put("PORT", ((SSHCredentials)cred).getPort());
        // Runs last so a subclass value can replace any entry already in the map before the single
        // update runs.
        addAdditionalDetailsToUpdate(cred, details);

        executeUpdateQuery("ADSSSHAuthCredentials", details, cri);
    }


    @Override
    public DataObject createNewCredentialEntry(BaseCredential credential, DataObject dataObject, boolean persist) throws Exception {
        // The parent adds the base row to dataObject. Its AUTH_CREDENTIAL_ID links the SSH row
        // filled in next.
        Row baseCredRow = super.addAndGetBaseCredentialRow(dataObject);
        Row sshRow = new Row("ADSSSHAuthCredentials");
        sshRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        sshRow.set("USERNAME", ((SSHCredentials)credential).getUserName());
        sshRow.set("AUTH_CHALLENGE", ((SSHCredentials)credential).getAuthChallenge());
        sshRow.set("PORT", ((SSHCredentials)credential).getPort());
        dataObject.addRow(sshRow);
        // With persist false, nothing is saved and credential gets no identifier, which lets a
        // subclass change the SSH row before saving. With persist true, the identifier is read
        // from the object that add returns.
        if(persist) {
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            credential.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dataObject;
    }


    /**
     * Hook called at the end of getCredential with the fetched SSH row so a subclass can copy
     * extra columns into the credential. It does nothing here.
     */
    protected void addAdditionalDetailsToCredential(BaseCredential credential, Row sshCredRow) {}


    @Override
    public BaseCredential getCredential(Long credentialId) throws Exception {
        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"),
                credentialId, 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        SSHCredentials credential = new SSHCredentials();
        // The identifier is taken from the argument rather than from the fetched row.
        credential.setAuthCredentialId(credentialId);
        Row sshCredRow = dataObject.getRow("ADSSSHAuthCredentials");
        credential.setUserName((String) sshCredRow.get("USERNAME"));
        credential.setAuthChallenge((String) sshCredRow.get("AUTH_CHALLENGE"));
        // The cast assumes PORT comes back from the row as an Integer.
        credential.setPort((Integer) sshCredRow.get("PORT"));
        credential.setCredentialType(this.credentialType);
        addAdditionalDetailsToCredential(credential, sshCredRow);
        return credential;
    }


    @Override
    public SelectQuery getQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSSSHAuthCredentials",
                new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSSSHAuthCredentials", "*"));
        return selectQuery;
    }


    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        // Any tableNames passed in are ignored. The SSH table is named before the base table it
        // points to.
        return super.deleteCredential(credentialId, "ADSSSHAuthCredentials", "ADSAuthCredentials");
    }


}

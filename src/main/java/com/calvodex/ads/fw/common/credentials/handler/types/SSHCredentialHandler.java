/*
 * Maps SSH credentials between request JSON, SSHCredentials objects and the ADSAuthCredentials and
 * ADSSSHAuthCredentials tables, which are linked by AUTH_CREDENTIAL_ID. Create, update and read
 * follow one pattern: the base class owns the parent row, this class owns the SSH row, and
 * getQuery supplies the join. Two empty protected hooks, called during update and during read, let
 * subclasses handle extra SSH columns without rewriting these methods.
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

import org.json.JSONException;
import org.json.JSONObject;

public class SSHCredentialHandler extends BaseCredentialHandler {
    /**
     * Separate from any subclass's own instance field, so each handler class keeps its own shared
     * object.
     */
    private static SSHCredentialHandler instance = null;

    public SSHCredentialHandler(CredentialType credentialType) { super(credentialType); }

    /**
     * The first caller's credentialType fixes the shared instance; later arguments are ignored.
     */
    public static synchronized SSHCredentialHandler getInstance(CredentialType credentialType) {
        if (instance == null) {
            instance = new SSHCredentialHandler(credentialType);
        }
        return instance;
    }

    /**
     * Reads USERNAME, AUTH_CHALLENGE, PASSPHRASE and PORT. Absent strings become null, and an
     * absent or non-numeric PORT becomes 0 through optInt. The handler's credentialType is
     * attached to the result.
     */
    @Override
    public BaseCredential getCredential(JSONObject reqJsonObject) throws JSONException {
        SSHCredentials sshCredentials = new SSHCredentials();
        sshCredentials.setUserName(getValue(reqJsonObject.optString("USERNAME", null)));
        sshCredentials.setAuthChallenge(reqJsonObject.optString("AUTH_CHALLENGE", null));
        sshCredentials.setPassphrase(reqJsonObject.optString("PASSPHRASE", null));
        sshCredentials.setPort(reqJsonObject.optInt("PORT"));
        sshCredentials.setCredentialType(this.credentialType);
        return sshCredentials;
    }

    /**
     * Hook that updateCredential runs after the four SSH columns are set and before updateRow, so
     * anything a subclass writes to row goes out in the same update; it does nothing here.
     */
    protected void addAdditionalDetailsToUpdate(BaseCredential cred ,Row row){

    }

    @Override
    public DataObject updateCredential(BaseCredential cred) throws Exception {
        // Loads the rows for the credential's id, rewrites the SSH columns, applies the hook and
        // returns the DataObject for the caller to persist; an SSH row for that id must exist.
        SelectQuery sQuery = getQuery();
        sQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials","AUTH_CREDENTIAL_ID"),cred.getAuthCredentialId(),0));
        DataObject dobj = DBHandler.getPersistenceObject().get(sQuery);
        Row row = dobj.getFirstRow("ADSSSHAuthCredentials");
        row.set("USERNAME",((SSHCredentials)cred).getUserName());
        row.set("AUTH_CHALLENGE",((SSHCredentials)cred).getAuthChallenge());
        row.set("PASSPHRASE",((SSHCredentials)cred).getPassphrase());
        row.set("PORT",((SSHCredentials)cred).getPort());
        addAdditionalDetailsToUpdate(cred,row);
        dobj.updateRow(row);
        return dobj;

    }

    @Override
    public DataObject createNewCredentialEntry(BaseCredential credential, DataObject dobj, boolean flag) throws Exception {
        // The base row is added first, and its AUTH_CREDENTIAL_ID is copied into the SSH row to
        // link the two.
        Row row = super.addAndGetBaseCredentialRow(credential,dobj);
        Row credRow = new Row("ADSSSHAuthCredentials");
        credRow.set("AUTH_CREDENTIAL_ID",row.get("AUTH_CREDENTIAL_ID"));
        credRow.set("USERNAME",((SSHCredentials)credential).getUserName());
        credRow.set("AUTH_CHALLENGE",((SSHCredentials)credential).getAuthChallenge());
        credRow.set("PASSPHRASE",((SSHCredentials)credential).getPassphrase());
        credRow.set("PORT",((SSHCredentials)credential).getPort());
        dobj.addRow(credRow);

        // A subclass can call this with flag false, edit the SSH row still held unsaved in dobj,
        // and then persist everything in one add itself.
        if(flag)
        {
            dobj = DBHandler.getPersistenceObject().add(dobj);
            credential.setAuthCredentialId((Long) dobj.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dobj;

    }

    /**
     * Hook run after the common fields are read; it receives the same row so a subclass can read
     * its own columns. It does nothing here.
     */
    protected void addAdditionalDetailsToCredential(BaseCredential cred , Row sshCredRow){

    }

    /**
     * Appends the rows for credentialId to the caller's dobj, then reads the first
     * ADSSSHAuthCredentials row in it, so dobj should not already hold an SSH row for another id.
     */
    @Override
    public BaseCredential getCredential(Long credentialId, DataObject dobj) throws Exception {
        SelectQuery selectQuery = this.getQuery();
        Criteria cri = new Criteria(Column.getColumn("ADSAuthCredentials","AUTH_CREDENTIAL_ID"),
                credentialId,0);
        selectQuery.setCriteria(cri);
        dobj.append(DBHandler.getPersistenceObject().get(selectQuery));
        SSHCredentials cred = new SSHCredentials();
        cred.setAuthCredentialId(credentialId);
        Row sshCredRow = dobj.getRow("ADSSSHAuthCredentials");
        cred.setUserName((String) sshCredRow.get("USERNAME"));
        cred.setAuthChallenge((String) sshCredRow.get("AUTH_CHALLENGE"));
        cred.setPassphrase((String) sshCredRow.get("PASSPHRASE"));
        cred.setPort((Integer) sshCredRow.get("PORT"));
        cred.setCredentialType(this.credentialType);
        addAdditionalDetailsToCredential(cred,sshCredRow);
        return cred;
    }

    @Override
    public SelectQuery getQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        Join bcJoin = new Join("ADSAuthCredentials","ADSSSHAuthCredentials",
                new String[]{"AUTH_CREDENTIAL_ID"},new String[]{"AUTH_CREDENTIAL_ID"},2);
        selectQuery.addJoin(bcJoin);
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSSSHAuthCredentials","*"));
        return selectQuery;
    }

    @Override
    public boolean deleteCredential(Long authCredentialId,String... tableName)
    {
        return super.deleteCredential(authCredentialId,"ADSSSHAuthCredentials","ADSAuthCredentials");
    }

    /**
     * Array form of the delete; like the single-id form, it ignores tableName and names the SSH
     * table before ADSAuthCredentials.
     */
    @Override
    public boolean deleteCredential(Long[] authCredentialIds,String... tableName)
    {
        return super.deleteCredential(authCredentialIds, "ADSSSHAuthCredentials", "ADSAuthCredentials");
    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        return new SSHCredentials();
    }
}

/*
 * Specialises the SSH handler for private-key credentials by reusing its JSON parsing, query and
 * rows, and setting the SSH row's TYPE column to PRIVATE_KEY on create and update. It plugs into
 * the parent through the update and read hooks. To create a credential, it calls the parent with
 * persistence off so it can edit the new row before a single save.
 */
package com.calvodex.ads.fw.common.credentials.handler.types;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.types.SSHCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SSHPrivateKeyCredentialHandler extends SSHCredentialHandler {

    /**
     * Hides the parent's instance field, so this class's getInstance returns its own object and
     * not the plain SSH handler.
     */
    private static SSHPrivateKeyCredentialHandler instance = null;

    public SSHPrivateKeyCredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }
    public static synchronized SSHPrivateKeyCredentialHandler getInstance(CredentialType credentialType) {
        if (instance == null) {
            instance = new SSHPrivateKeyCredentialHandler(credentialType);
        }
        return instance;
    }

    @Override
    public BaseCredential getCredential(JSONObject reqJsonObject)
            throws JSONException
    {
        BaseCredential cred = super.getCredential(reqJsonObject);
        ((SSHCredentials)cred).setPassphrase(reqJsonObject.optString("PASSPHRASE", null));
        return cred;
    }

    /**
     * The parent's updateCredential calls this before updateRow, so the TYPE marker is written
     * again on every update.
     */
    @Override
    protected void addAdditionalDetailsToUpdate(BaseCredential cred,Row row)
    {
        row.set("PASSPHRASE",((SSHCredentials)cred).getPassphrase());
        row.set("TYPE", "PRIVATE_KEY");
    }

    @Override
    public DataObject createNewCredentialEntry(BaseCredential credential, DataObject dobj, boolean flag) throws Exception {
        // Passing false stops the parent from persisting, so the new SSH row is still unsaved in
        // dobj and can take the TYPE value before the single add below. The row edited is the
        // first ADSSSHAuthCredentials row in dobj, so dobj should hold no other SSH row
        // beforehand.
        super.createNewCredentialEntry(credential,dobj,false);
        Row credRow = dobj.getFirstRow("ADSSSHAuthCredentials");
        credRow.set("PASSPHRASE",((SSHCredentials)credential).getPassphrase());
        credRow.set("TYPE","PRIVATE_KEY");
        dobj.updateRow(credRow);

        // Same persist-and-copy-id step the parent would have run with flag true.
        if(flag)
        {
            dobj = DBHandler.getPersistenceObject().add(dobj);
            credential.setAuthCredentialId( (Long) dobj.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dobj;
    }

    /**
     * Read hook: sets the passphrase from the row after the parent has filled the common fields.
     */
    @Override
    protected void addAdditionalDetailsToCredential(BaseCredential cred , Row sshCredRow){
        ((SSHCredentials)cred).setPassphrase((String)sshCredRow.get("PASSPHRASE"));
    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        return new SSHCredentials();
    }
}

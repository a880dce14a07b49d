/*
 * Extends the SSH handler for private-key logins by adding a PASSPHRASE and a fixed TYPE of
 * PRIVATE_KEY to the same ADSSSHAuthCredentials row. It reuses the parent's create, update and
 * read steps. It adds its fields through the two hooks the parent calls, and overrides creation
 * only to set the extra columns before saving.
 */
package com.calvodex.ads.fw.common.credentials.handler.types;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.types.SSHCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SSHPrivateKeyCredentialHandler extends SSHCredentialHandler {


    /**
     * This field hides the parent's static field, so this class keeps its own singleton apart from
     * SSHCredentialHandler's.
     */
    private static SSHPrivateKeyCredentialHandler instance = null;

    protected SSHPrivateKeyCredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }


    public static synchronized SSHPrivateKeyCredentialHandler getInstance(CredentialType credentialType) {
        if(instance == null) {
            instance = new SSHPrivateKeyCredentialHandler(credentialType);
        }
        return instance;
    }


    @Override
    public BaseCredential getCustomCredential(JSONObject reqJsonObject) throws JSONException {
        BaseCredential credential = super.getCustomCredential(reqJsonObject);
        ((SSHCredentials)credential).setPassphrase(reqJsonObject.optString("PASSPHRASE", null));
        return credential;
    }


    @Override
    protected void addAdditionalDetailsToUpdate(BaseCredential cred, Map<String, Object> details) {
        details.put("PASSPHRASE", ((SSHCredentials)cred).getPassphrase());
        details.put("TYPE", "PRIVATE_KEY");
    }


    @Override
    public DataObject createNewCredentialEntry(BaseCredential credential, DataObject dataObject, boolean persist) throws Exception {
        // persist is forced off so the parent only adds the base and SSH rows to dataObject, and
        // they are changed in memory and saved once below. The return value is ignored because,
        // with persist false, the parent adds to the object it was given and returns that same
        // object.
        super.createNewCredentialEntry(credential, dataObject, false);
        Row sshPrivateKeyRow = dataObject.getFirstRow("ADSSSHAuthCredentials");
        sshPrivateKeyRow.set("PASSPHRASE", ((SSHCredentials)credential).getPassphrase());
        sshPrivateKeyRow.set("TYPE", "PRIVATE_KEY");
        dataObject.updateRow(sshPrivateKeyRow);
        if(persist) {
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            credential.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dataObject;
    }

    @Override
    protected void addAdditionalDetailsToCredential(BaseCredential credential, Row sshCredRow) {
        ((SSHCredentials)credential).setPassphrase((String) sshCredRow.get("PASSPHRASE"));
    }


}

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
import com.calvodex.ads.fw.common.credentials.types.DomainCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainCredentialHandler extends BaseCredentialHandler {

    private static DomainCredentialHandler instance = null;

    public DomainCredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }

    /**
     * Lazily creates a single shared handler. Later calls return that first instance whatever
     * credentialType they pass.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType credentialType) {
        if (instance == null) {
            instance = new DomainCredentialHandler(credentialType);
        }
        return instance;
    }

    @Override
    public BaseCredential getCredential( JSONObject reqJsonObject) throws JSONException
    {
        DomainCredentials instance = new DomainCredentials();

        // When IS_AUTH_REQUIRED is present and equals "false" in any letter case, an empty
        // credential is returned and no other keys are read.
        if (!reqJsonObject.isNull("IS_AUTH_REQUIRED") && reqJsonObject.optString("IS_AUTH_REQUIRED").equalsIgnoreCase("FALSE")) {
            return instance;
        }

        instance.setDomain(getValue(reqJsonObject.optString("DOMAIN_NAME", null)));
        instance.setPassword(reqJsonObject.optString("PASSWORD", null));
        instance.setUserName(getValue(reqJsonObject.optString("USERNAME", null)));

        JSONObject remoteDevice = reqJsonObject.optJSONObject("REMOTE_DEVICE");

        // A domain still null after parsing falls back to the remote device's DEVICE_NAME. A
        // domain embedded in the user name is split out afterwards and overrides either value.
        if( remoteDevice != null && instance.getDomain() == null ) {
            instance.setDomain(remoteDevice.optString("DEVICE_NAME"));
        }
        resolveDomainAndUserName(instance);
        return instance;
    }

    /**
     * Loads the joined rows for the credential's id and overwrites the user name, password and
     * domain on the first ADSCredentials row. This method marks the row updated in the returned
     * DataObject but makes no persistence call itself.
     */
    @Override
    public DataObject updateCredential(BaseCredential cred) throws Exception
    {
        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Row row = dataObject.getFirstRow("ADSCredentials");
        row.set("USER_NAME", ((DomainCredentials) cred).getUserName());
        row.set("PASSWORD", ((DomainCredentials) cred).getPassword());
        row.set("DOMAIN_NAME", ((DomainCredentials) cred).getDomain());
        dataObject.updateRow(row);
        return dataObject;
    }

    @Override
    public DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean persist) throws Exception
    {
        // The user name is split before it is stored, so "alice@corp" is saved as user "alice"
        // with domain "corp".
        resolveDomainAndUserName((DomainCredentials) cred);
        Row baseCredRow = super.addAndGetBaseCredentialRow(cred, dataObject);
        Row adsCredentialsRow = new Row("ADSCredentials");
        adsCredentialsRow.set("USER_NAME", ((DomainCredentials) cred).getUserName());
        adsCredentialsRow.set("PASSWORD", ((DomainCredentials) cred).getPassword());
        adsCredentialsRow.set("DOMAIN_NAME", ((DomainCredentials) cred).getDomain());
        dataObject.addRow(adsCredentialsRow);

        // The mapping row joins the base row to the values row by copying both ids.
        Row adsCredMappingRow = new Row("ADSDomainAuthCredentials");
        adsCredMappingRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        adsCredMappingRow.set("CREDENTIAL_ID", adsCredentialsRow.get("CREDENTIAL_ID"));
        dataObject.addRow(adsCredMappingRow);
        if( persist )
        {
            // With persist false the rows are only added to the caller's DataObject and the
            // credential's id is left unset.
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            cred.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dataObject;
    }

    @Override
    public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception
    {
        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, 0));
        // The query result is appended to the caller's DataObject, and the first row of each table
        // is then read from that combined object.
        dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));
        Row adsCredentialsRow = dataObject.getRow("ADSCredentials");
        Row baseCredentialRow = dataObject.getRow("ADSAuthCredentials");
        DomainCredentials basicCredential = new DomainCredentials();
        basicCredential.setAuthCredentialId((Long) baseCredentialRow.get("AUTH_CREDENTIAL_ID"));
        basicCredential.setDomain((String) adsCredentialsRow.get("DOMAIN_NAME"));
        basicCredential.setUserName((String) adsCredentialsRow.get("USER_NAME"));
        basicCredential.setPassword((String) adsCredentialsRow.get("PASSWORD"));
        basicCredential.setCredentialType(this.credentialType);
        resolveDomainAndUserName(basicCredential);
        return basicCredential;

    }

    @Override
    public SelectQuery getQuery() {
        // The query starts at ADSAuthCredentials and reaches the values through the mapping table.
        // The credential-type table is joined on AUTH_TYPE_ID, but none of its columns are
        // selected.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSAuthCredentialTypes", new String[]{"AUTH_TYPE_ID"}, new String[]{"AUTH_TYPE_ID"}, 2));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSDomainAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1));
        selectQuery.addJoin(new Join("ADSDomainAuthCredentials", "ADSCredentials", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ADSCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSDomainAuthCredentials", "*"));
        return selectQuery;
    }

    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        // Ignores the tableNames it receives and passes its own fixed list of the three tables.
        return super.deleteCredential(credentialId, "ADSDomainAuthCredentials", "ADSCredentials", "ADSAuthCredentials");
    }

    public static void resolveDomainAndUserName(DomainCredentials credentials) {
        if (credentials.getUserName() == null || credentials.getUserName().isEmpty()) {
            return;
        }
        String customDomain = null;
        if (credentials.getUserName().contains("@")) {
            customDomain = credentials.getUserName().substring(credentials.getUserName().indexOf("@") + 1, credentials.getUserName().length());
            credentials.setUserName(credentials.getUserName().substring(0, credentials.getUserName().indexOf("@")));
        } else if (credentials.getUserName().contains("\\")) {
            customDomain = credentials.getUserName().substring(0, credentials.getUserName().indexOf("\\"));
            credentials.setUserName(credentials.getUserName().substring(credentials.getUserName().indexOf("\\") + 1, credentials.getUserName().length()));
        } else if(credentials.getUserName().contains("/"))
		{
			customDomain = credentials.getUserName().substring(0, credentials.getUserName().indexOf("/"));
			credentials.setUserName(credentials.getUserName().substring( credentials.getUserName().indexOf("/") + 1, credentials.getUserName().length()));
		}
        if( customDomain != null ) {
            credentials.setDomain(customDomain);
        }
    }

    public static void reSetUserNameFormat( DomainCredentials credentials, String machineName ) {
        resolveDomainAndUserName(credentials);
        if( credentials.getUserName() != null )
        {
            if( credentials.getDomain() != null ) {
                credentials.setUserName(credentials.getDomain() + "\\" + credentials.getUserName());
            } else if( machineName != null ) {
                credentials.setUserName(machineName + "\\" + credentials.getUserName());
            }
        }
    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        return new DomainCredentials();
    }

    /**
     * Builds a credential from the three values as given. Unlike the other paths, it does not
     * split the user name.
     */
    public static DomainCredentials getCredential(String userName, String password, String domainName) {

        DomainCredentials credential=new DomainCredentials();
        credential.setUserName(userName);
        credential.setPassword(password);
        credential.setDomain(domainName);
        return credential;

    }
}

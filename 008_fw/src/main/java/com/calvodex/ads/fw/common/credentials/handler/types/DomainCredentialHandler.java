package com.calvodex.ads.fw.common.credentials.handler.types;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.types.DomainCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Domain Credentials.
 * Used to load credentials from DB, Update, Delete credentials.
 */
public class DomainCredentialHandler extends BaseCredentialHandler {

    private static final Logger LOGGER = Logger.getLogger(DomainCredentialHandler.class.getName());

    /**
     * Created lazily by getInstance and then kept for the whole process.
     */
    private static DomainCredentialHandler instance = null;

    protected DomainCredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }

    /**
     * Only the first call's credentialType is used to build the instance; later calls return that
     * same object whatever type they pass.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType credentialType) {
        if (instance == null) {
            instance = new DomainCredentialHandler(credentialType);
        }
        return instance;
    }

    @Override
    public BaseCredential getCustomCredential(JSONObject reqJsonObject) throws JSONException {
        DomainCredentials instance = new DomainCredentials();
        if (!reqJsonObject.isNull("IS_AUTH_REQUIRED") && reqJsonObject.optString("IS_AUTH_REQUIRED").equalsIgnoreCase("FALSE")) {
            return instance;
        }
        instance.setDomain(getValue(reqJsonObject.optString("DOMAIN_NAME", null)));
        instance.setPassword(reqJsonObject.optString("PASSWORD", null));
        instance.setUserName(getValue(reqJsonObject.optString("USERNAME", null)));
        JSONObject remoteDevice = reqJsonObject.optJSONObject("REMOTE_DEVICE");
        // The remote device name fills the domain only when DOMAIN_NAME was absent; optString
        // returns an empty string if DEVICE_NAME is missing too.
        if (remoteDevice != null && instance.getDomain() == null) {
            instance.setDomain(remoteDevice.optString("DEVICE_NAME"));
        }
        instance.setCredentialType(this.credentialType);
        // Runs last so a domain embedded in the user name overrides both DOMAIN_NAME and the
        // device name.
        resolveDomainAndUserName(instance);
        return instance;
    }

    @Override
    public void updateCredentialEntry(BaseCredential cred) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSDomainAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), QueryConstants.EQUAL);
        UpdateQuery updateQuery = new UpdateQueryImpl("ADSCredentials");
        updateQuery.addJoin(new Join("ADSCredentials", "ADSDomainAuthCredentials", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("USER_NAME", ((DomainCredentials) cred).getUserName());
        updateQuery.setUpdateColumn("PASSWORD", ((DomainCredentials) cred).getPassword());
        updateQuery.setUpdateColumn("DOMAIN_NAME", ((DomainCredentials) cred).getDomain());
        DBHandler.getPersistenceObject().update(updateQuery);
    }

    @Override
    public DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean create) throws Exception {
        resolveDomainAndUserName((DomainCredentials) cred);
        Row baseCredRow = super.addAndGetBaseCredentialRow(dataObject);
        Row adsCredentialsRow;
        adsCredentialsRow = new Row("ADSCredentials");
        adsCredentialsRow.set("USER_NAME", ((DomainCredentials) cred).getUserName());
        adsCredentialsRow.set("PASSWORD", ((DomainCredentials) cred).getPassword());
        adsCredentialsRow.set("DOMAIN_NAME", ((DomainCredentials) cred).getDomain());
        dataObject.addRow(adsCredentialsRow);

        // Links the two new rows by copying their id columns, so all three rows must go into the
        // same DataObject and be added together.
        Row adsCredMappingRow = new Row("ADSDomainAuthCredentials");
        adsCredMappingRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        adsCredMappingRow.set("CREDENTIAL_ID", adsCredentialsRow.get("CREDENTIAL_ID"));
        dataObject.addRow(adsCredMappingRow);
        if (create) {
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            // After the add, the first ADSAuthCredentials row carries the stored id, which is
            // written back onto cred.
            cred.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dataObject;
    }

    @Override
    public BaseCredential getCredential(Long credentialId) throws Exception {
        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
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
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        // The inner join keeps only credentials with a known type; the left joins keep the base
        // row even when the domain rows are absent.
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSAuthCredentialTypes", new String[]{"AUTH_TYPE_ID"}, new String[]{"AUTH_TYPE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSDomainAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSDomainAuthCredentials", "ADSCredentials", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ADSCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSDomainAuthCredentials", "*"));
        return selectQuery;
    }

    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        // The passed table names are replaced by this fixed list so the mapping, credential and
        // base rows are removed together.
        return super.deleteCredential(credentialId, "ADSDomainAuthCredentials", "ADSCredentials", "ADSAuthCredentials");
    }

    /**
     * Resolves Domain name from a Domain Credential.
     * Used to identify special cases for domain and username formatting like
     * <userName>@<domainname>,
     * <domainname>\<userName>
     * and
     * <domainname>/<userName>
     *
     * @param credentials
     */
    public static void resolveDomainAndUserName(DomainCredentials credentials) {
        if (credentials.getUserName() != null && !credentials.getUserName().isEmpty()) {
            String customDomain = null;
            if (credentials.getUserName().contains("@")) {
                customDomain = credentials.getUserName().substring(credentials.getUserName().indexOf("@") + 1, credentials.getUserName().length());
                credentials.setUserName(credentials.getUserName().substring(0, credentials.getUserName().indexOf("@")));
            } else if (credentials.getUserName().contains("\\")) {
                customDomain = credentials.getUserName().substring(0, credentials.getUserName().indexOf("\\"));
                credentials.setUserName(credentials.getUserName().substring(credentials.getUserName().indexOf("\\") + 1, credentials.getUserName().length()));
            } else if (credentials.getUserName().contains("/")) {
                customDomain = credentials.getUserName().substring(0, credentials.getUserName().indexOf("/"));
                credentials.setUserName(credentials.getUserName().substring(credentials.getUserName().indexOf("/") + 1, credentials.getUserName().length()));
            }
            if (customDomain != null) {
                credentials.setDomain(customDomain);
            }
        }
    }

    public static void reSetUserNameFormat(DomainCredentials credentials, String machineName) {
        resolveDomainAndUserName(credentials);
        if (credentials.getUserName() != null) {
            if (credentials.getDomain() != null) {
                credentials.setUserName(credentials.getDomain() + "\\" + credentials.getUserName());
            } else if (machineName != null) {
                credentials.setUserName(machineName + "\\" + credentials.getUserName());
            }
        }
    }
}

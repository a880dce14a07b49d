/*
 * Defines the shared base for credential handlers: each subclass turns request JSON into one
 * credential kind, stores it in its own tables beside a common ADSAuthCredentials row, reads it
 * back by id and deletes it. Subclasses supply getQuery, which the base deleteCredential reuses,
 * so that query must join ADSAuthCredentials and every table the subclass deletes from. During
 * creation, addAndGetBaseCredentialRow is called first so the subclass rows can copy its
 * AUTH_CREDENTIAL_ID. The CredentialType given at construction supplies the auth type name and
 * config table name.
 */
package com.calvodex.ads.fw.common.credentials.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCredentialHandler {

    /**
     * Set once by the constructor; the type name is used to look up AUTH_TYPE_ID and the config
     * table name backs getCredentialTableName.
     */
    public CredentialType credentialType;

    protected BaseCredentialHandler(CredentialType credentialType) {
        this.credentialType = credentialType;
    }

    public abstract BaseCredential getCustomCredential(JSONObject reqJsonObject) throws JSONException;

    /*To be overriden by child classes*/
    public abstract void updateCredentialEntry(BaseCredential cred) throws Exception;

    /**
     * When create is false the rows are only added to the given DataObject, so the caller must
     * persist it; when true the handler persists it and stores the new id on cred.
     */
    public abstract DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean create) throws Exception;

    public abstract BaseCredential getCredential(Long credentialId) throws Exception;

    public abstract SelectQuery getQuery();

    /**
     * Returns null unless a subclass overrides it.
     */
    public Integer verifyCredentials(BaseCredential credential, JSONObject additionalInfo) throws Exception {
        /* To Be overriden by child if required */
        return null;
    }

    public String getCredentialTableName() {
        return this.credentialType.getConfigTableName();
    }

    /**
     * Delete credentials in credential table and others header table. Ex for windows credential delete should be called in windows handler with (ADSDomainAuthCredentials, ADSCredentials,ADSAuthCredentials)
     * @param credentialId
     * @param tableNames
     */
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        SelectQuery selectQuery = getQuery();
        // The filter names ADSAuthCredentials, so the subclass query must include that table or
        // the select fails.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
            // Deletes the first row of each named table in the loaded DataObject; the whole set is
            // written back in one update below.
            for (String tableName : tableNames) {
                Row row = dataObject.getRow(tableName);
                dataObject.deleteRow(row);
            }
            DBHandler.getPersistenceObject().update(dataObject);
            return true;
        } catch (Exception e) {
            Logger.getLogger(BaseCredentialHandler.class.getName()).log(Level.INFO, "Exception occurred while deleting credentials", e);
        }
        return false;
    }

    /**
     * Get main credential table row, that is ADSAuthCredentials details are added. Set only authTypeId details.
     * @param dataObject
     * @throws DataAccessException
     * @throws BaseStatusCode
     */
    public Row addAndGetBaseCredentialRow(DataObject dataObject) throws DataAccessException, BaseStatusCode {
        // Resolves the numeric AUTH_TYPE_ID from the type name; only that column is set on the new
        // row, and the row is added to dataObject before it is returned.
        DataObject authTypeDO = DBUtil.getDataObject("ADSAuthCredentialTypes", "AUTH_TYPE_NAME", this.credentialType.getType());
        Row row = new Row("ADSAuthCredentials");
        row.set("AUTH_TYPE_ID", authTypeDO.getRow("ADSAuthCredentialTypes").get("AUTH_TYPE_ID"));
        dataObject.addRow(row);
        return row;
    }

    /**
     * Trims surrounding whitespace and passes null through, so an absent JSON value stays null.
     */
    protected String getValue(String value) {
        if (value != null) {
            return value.trim();
        }
        return null;
    }

    /**
     * A new array is built on each call, so callers may change it without affecting others.
     */
    public static String[] getEncryptedKeyNames() {
        return new String[]{"USERNAME", "PASSWORD", "AUTH_TOKEN", "CLIENT_KEY", "SECRET_KEY"};
    }

    /**
     * Each map entry becomes one column assignment on every row matching criteria; the optional
     * bulkImport flags are passed on unchanged to choose the persistence object.
     */
    public void executeUpdateQuery(String tableName, Map<String, Object> data, Criteria criteria, boolean... bulkImport) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        updateQuery.setCriteria(criteria);
        Set<?> keySet = data.keySet();
        for (Object key : keySet) {
            updateQuery.setUpdateColumn(key.toString(), data.get(key));
        }
        DBHandler.getPersistenceObject(bulkImport).update(updateQuery);
    }
}

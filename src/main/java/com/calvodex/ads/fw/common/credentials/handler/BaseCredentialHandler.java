/*
 * Provides the shared base for credential handlers, each bound to one CredentialType given at
 * construction. Subclasses supply how a credential is parsed from JSON, loaded, updated and
 * queried. The concrete methods here wrap those hooks: getCustomCredential and getCredential(Long)
 * add the name and description kept in the common ADSAuthCredentials row, and
 * updateCredentialEntry saves the DataObject a subclass prepares. The addAndGetBaseCredentialRow
 * variants stage that common row so subclass rows can link to it, and the delete methods remove
 * rows selected by the subclass's getQuery. Most remaining operations are defaults returning null,
 * false or nothing until a subclass overrides them.
 */
package com.calvodex.ads.fw.common.credentials.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCredentialHandler {
    private static final Logger LOGGER = Logger.getLogger(BaseCredentialHandler.class.getName());
    /**
     * Set once by the constructor; it supplies the type name used to look up AUTH_TYPE_ID, the
     * config table name, and the type stamped on parsed credentials.
     */
    public CredentialType credentialType;
    private static final String[] ENCRYPTED_KEYS = {"USERNAME","PASSWORD","AUTH_TOKEN","CLIENT_KEY","SECRET_KEY","ACCESS_TOKEN","REFRESH_TOKEN","USERNAME_OR_COMMUNITY","AUTH_PHRASE","PRIV_PHRASE"};

    /*Constructors*/
    public BaseCredentialHandler(CredentialType type){
        this.credentialType=type;
    }

    /*Credential Methods*/
    public abstract BaseCredential getCredential(JSONObject jsonObject) throws JSONException;
    public abstract DataObject updateCredential(BaseCredential cred) throws Exception;
    public abstract DataObject createNewCredentialEntry(BaseCredential credential, DataObject dataObject, boolean b) throws Exception;
    public abstract BaseCredential getCredential(Long aLong, DataObject dataObject) throws Exception;
    /**
     * Parses with getCustomCredential, then calls the subclass's three-argument overload with a
     * fresh WritableDataObject and addToDB true. The returned id is whatever that overload set on
     * the credential.
     */
    public Long createNewCredentialEntry(JSONObject credentialObject, Long accountId) throws Exception {
        BaseCredential cred = getCustomCredential(credentialObject);
        createNewCredentialEntry(cred, new WritableDataObject(),true);
        return cred.getAuthCredentialId();
    }
    /**
     * Returns null here, as does verifyCredentials below; a handler that does not override these
     * keeps that result.
     */
    public BaseCredential getCredential(Long credentialId, String subType) throws Exception {
        return null;
    }
    public abstract SelectQuery getQuery();
    public Integer verifyCredentials(BaseCredential cred, JSONObject props) throws Exception {
        return null;
    }
    public String getCredentialTableName() {
        return credentialType.configTableName;
    }

    /**
     * Runs the subclass's JSON parser, then stamps this handler's type and copies
     * AUTH_CREDENTIAL_NAME and DESCRIPTION; an absent key leaves that field null.
     */
    public BaseCredential getCustomCredential(JSONObject credentialObject) throws JSONException {
        BaseCredential credential = getCredential(credentialObject);
        credential.setCredentialType(credentialType);
        credential.setAuthCredName(credentialObject.optString("AUTH_CREDENTIAL_NAME",null));
        credential.setDescription(credentialObject.optString("DESCRIPTION",null));
        return credential;
    }

    /**
     * Starts from an empty DataObject that the subclass's getCredential(Long, DataObject) fills.
     * Name and description are then read from its ADSAuthCredentials row, so the subclass must
     * leave that row in it.
     */
    public BaseCredential getCredential(Long credentialId) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
        BaseCredential credential = getCredential(credentialId,dataObject);
        Row adsAuthRow = dataObject.getRow("ADSAuthCredentials");
        credential.setAuthCredName((String) adsAuthRow.get("AUTH_CREDENTIAL_NAME"));
        credential.setDescription((String) adsAuthRow.get("DESCRIPTION"));
        return credential;
    }

    public abstract BaseCredential getCredentialInstance() throws Exception;
    /**
     * The subclass's updateCredential loads and edits its rows without saving. Only DESCRIPTION is
     * copied onto the common row here, and one update call then saves every change in the
     * DataObject together.
     */
    public void updateCredentialEntry(BaseCredential baseCredential) throws Exception {
        DataObject dataObject = updateCredential(baseCredential);
        Row row = dataObject.getFirstRow("ADSAuthCredentials");
        row.set("DESCRIPTION", baseCredential.getDescription());
        dataObject.updateRow(row);
        DBHandler.getPersistenceObject().update(dataObject);
    }
    /**
     * Selects the subclass's joined rows for one id and removes the row of each named table in the
     * order given, then saves. Any exception is logged and turned into false.
     */
    public boolean deleteCredential(Long credId, String...  tablesToDelete) {
        SelectQuery query = getQuery();
        query.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credId, 0));
        try {
            DataObject dataObject1 = DBHandler.getPersistenceObject().get(query);
            for(String table : tablesToDelete) {
                Row row1 = dataObject1.getRow(table);
                dataObject1.deleteRow(row1);
            }
            DBHandler.getPersistenceObject().update(dataObject1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while deleting credentials",e);
            return false;
        }
        return true;
    }
    /**
     * Bulk form: the same criteria on the id array both selects the rows and picks which rows of
     * each listed table are removed, so all matched ids go in one update. Only DataAccessException
     * is caught here; other exceptions reach the caller.
     */
    public boolean deleteCredential(Long[] credId, String...  tablesToDelete) {
        Criteria criteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credId, 8);
        SelectQuery query = getQuery();
        query.setCriteria(criteria);
        try {
            DataObject dataObject1 = DBHandler.getPersistenceObject().get(query);
            for(String table : tablesToDelete) {
                dataObject1.deleteRows(table, criteria);
            }
            DBHandler.getPersistenceObject().update(dataObject1);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while deleting credentials",e);
            return false;
        }
        return true;
    }

    /**
     * Stages a common row with no name, link name or description.
     */
    @Deprecated
    public Row addAndGetBaseCredentialRow(DataObject dataObject) throws DataAccessException {
        return addAndGetBaseCredentialRow(null , dataObject);
    }

    /**
     * Looks up AUTH_TYPE_ID by this handler's type name and adds a new ADSAuthCredentials row to
     * the caller's DataObject without saving it; subclasses copy AUTH_CREDENTIAL_ID from the
     * returned row into their own rows. A null cred leaves name, LINK_NAME and description null.
     */
    public Row addAndGetBaseCredentialRow(BaseCredential cred, DataObject dataObject) throws DataAccessException {
        DataObject credTypeDO = DBUtil.getDataObject("ADSAuthCredentialTypes", "AUTH_TYPE_NAME", credentialType.getType());
        Row adsCredentialsRow = new Row("ADSAuthCredentials");
        adsCredentialsRow.set("AUTH_TYPE_ID", credTypeDO.getRow("ADSAuthCredentialTypes").get("AUTH_TYPE_ID"));
        adsCredentialsRow.set("AUTH_CREDENTIAL_NAME", cred !=null ? cred.getAuthCredName():null);
        adsCredentialsRow.set("LINK_NAME", cred !=null ? CredentialHandler.getLinkName(cred.getAuthCredName()):null);
        adsCredentialsRow.set("DESCRIPTION", cred !=null ? cred.getDescription():null);
        dataObject.addRow(adsCredentialsRow);
        return adsCredentialsRow;
    }

    /**
     * AUTH_CREDENTIAL_STATUS is set only when its key is present, and LINK_NAME only when
     * AUTH_CREDENTIAL_NAME is present. For a JSON holding just a name x, the row gets x, its link
     * name, rotatable false and visible true.
     */
    public Row addAndGetBaseCredentialRow(DataObject dataObject, JSONObject credentialObject) throws Exception {
        DataObject credTypeDO = DBUtil.getDataObject("ADSAuthCredentialTypes", "AUTH_TYPE_NAME", credentialType.getType());
        Row adsCredentialsRow = new Row("ADSAuthCredentials");
        adsCredentialsRow.set("AUTH_TYPE_ID", credTypeDO.getRow("ADSAuthCredentialTypes").get("AUTH_TYPE_ID"));
        adsCredentialsRow.set("AUTH_CREDENTIAL_NAME", credentialObject.optString("AUTH_CREDENTIAL_NAME", null));
        adsCredentialsRow.set("LINK_NAME", credentialObject.has("AUTH_CREDENTIAL_NAME") ? CredentialHandler.getLinkName(credentialObject.getString("AUTH_CREDENTIAL_NAME")):null);
        if(credentialObject.has("AUTH_CREDENTIAL_STATUS")) {
            adsCredentialsRow.set("AUTH_CREDENTIAL_STATUS", credentialObject.getLong("AUTH_CREDENTIAL_STATUS"));
        }
        adsCredentialsRow.set("IS_CREDENTIAL_ROTATABLE", credentialObject.optBoolean("IS_CREDENTIAL_ROTATABLE" , Boolean.FALSE));
        adsCredentialsRow.set("IS_VISIBLE", credentialObject.optBoolean("IS_VISIBLE" , Boolean.TRUE));
        dataObject.addRow(adsCredentialsRow);
        return adsCredentialsRow;
    }

    /**
     * Reads an existing common row by id; the row is not added to any DataObject.
     */
    public Row getBaseCredentialRow(Long authCredentialId) throws Exception {
        return (Row) DBUtil.getRowFromTable("ADSAuthCredentials", "AUTH_CREDENTIAL_ID", authCredentialId);
    }

    /**
     * From here on the base defaults report false, do nothing, or report not expired, not
     * renewable and not duplicate; a handler that does not override one keeps that result.
     */
    public boolean validateCredential(BaseCredential baseCredential, JSONObject props, String consumerName) throws Exception {
        return false;
    }

    public boolean revokeCredential(Long credentialId, String consumerName, JSONObject props) throws Exception{
        return false;
    }

    public void rotateCredential(BaseCredential credential, JSONObject props, String consumerName) throws Exception {

    }

    public synchronized boolean renewCredential(BaseCredential baseCredential, String consumerName) throws Exception {
        return false;
    }

    public synchronized boolean renewCredential(BaseCredential credential, String consumerName, JSONObject additionalProp) throws Exception {
        return false;
    }

    public void updateCredential(BaseCredential baseCredential, JSONObject credProps) throws Exception{

    }

    public void updateCredentialObject(BaseCredential baseCredential, JSONObject credProps) throws Exception {

    }

    public boolean isCredentialExpired(BaseCredential baseCredential) {
        return Boolean.FALSE;
    }

    public boolean isCredentialRenewable(BaseCredential baseCredential) {
        return Boolean.FALSE;
    }

    public boolean isDuplicateCredential(Object obj, String authName, Long orgId) throws Exception {
        return Boolean.FALSE;
    }

    /**
     * Trims surrounding whitespace and passes null through, so '  admin ' becomes 'admin'.
     */
    protected String getValue(String key){
        if(key != null) {
            return key.trim();
        }
        return null;
    }

    public static String[] getEncryptedKeyNames(){
       return ENCRYPTED_KEYS;
    }

    /**
     * Copies each map entry into a JSONObject and passes it with the criteria to DBUtil.updateRow.
     * In org.json, put with a null value removes the key, so a column mapped to null is left out
     * of the update rather than set to null.
     */
    public void executeUpdateQuery(String tableName, Map<String,Object> columns, Criteria criteria, boolean ...isCredential) throws Exception {
        JSONObject credentialObject = new JSONObject();
        Set<?> keys = columns.keySet();
        for(Object key : keys){
            credentialObject.put((String) key,columns.get(key));
        }
        DBUtil.updateRow(tableName,criteria,credentialObject);
    }
}

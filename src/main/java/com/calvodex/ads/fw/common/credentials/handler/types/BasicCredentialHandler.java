/*
 * Handles username-and-password credentials, stored as a common ADSAuthCredentials row plus an
 * ADSBasicAuthCredentials row that shares its AUTH_CREDENTIAL_ID. getQuery builds the join of the
 * two tables, which reading, updating and deleting each filter by id. Creation stages both rows in
 * a DataObject, saves them in one add, and records the stored id on the credential. Validation
 * hands the credential to a consumer implementation and an execution implementation, then writes
 * ACTIVE or INACTIVE status from the outcome.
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
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialConstants;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialConsumerInterface;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialExecutionInterface;
import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicCredentialHandler extends BaseCredentialHandler {
    private static final Logger LOGGER = Logger.getLogger(BasicCredentialHandler.class.getName());
    private static BasicCredentialHandler instance=null;
    public BasicCredentialHandler(CredentialType type){
        super(type);
    }
    /**
     * Lazily created single instance: the type given on the first call is kept, and later calls
     * return the same handler whatever type they pass.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType type){
        if(instance == null){
            instance = new BasicCredentialHandler(type);
        }
        return instance;
    }
    @Override
    public BaseCredential getCredential(JSONObject jsonObject) throws JSONException {
        BasicCredentials basicCredentials = new BasicCredentials();
        basicCredentials.setUserName(getValue(jsonObject.optString("USERNAME",jsonObject.optString("EMAIL",null))));
        basicCredentials.setPassword(jsonObject.optString("PASSWORD",null));
        basicCredentials.setIsTempCred(Boolean.TRUE);
        return basicCredentials;
    }

    @Override
    public DataObject updateCredential(BaseCredential cred) throws Exception {
        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Row basicAuthRow = dataObject.getFirstRow("ADSBasicAuthCredentials");
        basicAuthRow.set("USERNAME",((BasicCredentials)cred).getUserName());
        basicAuthRow.set("PASSWORD",((BasicCredentials) cred).getPassword());
        dataObject.updateRow(basicAuthRow);
        return dataObject;
    }

    @Override
    public void updateCredential(BaseCredential baseCredential, JSONObject credProps) {
        BasicCredentials basicCredentials = (BasicCredentials) baseCredential;
        basicCredentials.setUserName(credProps.optString("USERNAME",credProps.optString("EMAIL",basicCredentials.getUserName())));
        basicCredentials.setPassword(credProps.optString("PASSWORD",basicCredentials.getPassword()));
    }

    @Override
    public boolean validateCredential(BaseCredential baseCredential, JSONObject additionalProps ,String consumerSource) throws Exception {
        try {
            CredentialConsumerInterface credentialConsumerImpl = CredentialHandler.getConsumerImpl(consumerSource);
            JSONObject moduleProps = credentialConsumerImpl.getConsumerDetailsForCredential(baseCredential);
            if(moduleProps != null) {
                JSONUtil.mergeJSON(additionalProps, moduleProps, false);
            }
            Object credentialValidationObject = credentialConsumerImpl.getBasicTokenValidateRequest(moduleProps, (BasicCredentials) baseCredential);
            CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
            HttpUtil.HttpResult httpResult = credentialExecutionInterface.validateBasicCredential(credentialValidationObject,(BasicCredentials) baseCredential, moduleProps);
            CredentialHandler.updateCredentialStatus(baseCredential , httpResult.isSuccess() ? CredentialConstants.CREDENTIAL_STATUS.ACTIVE:CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
            return httpResult.isSuccess();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception Occurred while validating credential :: "+e.getMessage(),e);
            CredentialHandler.updateCredentialStatus(baseCredential , CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
            throw e;
        }
    }

    @Override
    public DataObject createNewCredentialEntry(BaseCredential credential, DataObject dataObject,boolean addToDB) throws Exception {
            Row authCredRow = super.addAndGetBaseCredentialRow(credential, dataObject);
            Row basicCredRow = new Row("ADSBasicAuthCredentials");
            basicCredRow.set("AUTH_CREDENTIAL_ID", authCredRow.get("AUTH_CREDENTIAL_ID"));
            basicCredRow.set("USERNAME", ((BasicCredentials)credential).getUserName());
            basicCredRow.set("PASSWORD", ((BasicCredentials) credential).getPassword());
            dataObject.addRow(basicCredRow);
            if(addToDB) {
                dataObject = DBHandler.getPersistenceObject().add(dataObject);
                credential.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
            }
        return dataObject;
    }

    @Override
    public Long createNewCredentialEntry(JSONObject credentialObject, Long authCredentialId) throws Exception {
        DataObject dataObject = new WritableDataObject();
        BaseCredential cred = getCustomCredential(credentialObject);
        Row authCredRow;
        if(authCredentialId!=-1L) {
            authCredRow = getBaseCredentialRow(authCredentialId);
        }else{
            authCredRow = super.addAndGetBaseCredentialRow(dataObject, credentialObject);
        }
        Row basicAuthRow = new Row("ADSBasicAuthCredentials");
        basicAuthRow.set("AUTH_CREDENTIAL_ID", authCredRow.get("AUTH_CREDENTIAL_ID"));
        basicAuthRow.set("USERNAME", ((BasicCredentials) cred).getUserName());
        basicAuthRow.set("PASSWORD", ((BasicCredentials) cred).getPassword());
        dataObject.addRow(basicAuthRow);
        DataObject addedObject = DBHandler.getPersistenceObject().add(dataObject);
        // For a new parent row the id is read from the DataObject that add returns.
        cred.setAuthCredentialId(authCredentialId!=-1L ? (Long) authCredRow.get("AUTH_CREDENTIAL_ID")
                : (Long) addedObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        return cred.getAuthCredentialId();
    }

    @Override
    public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception {
        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, 0));
        dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));
        BasicCredentials credential = new BasicCredentials();
        credential.setAuthCredentialId(credentialId);
        Row cred = dataObject.getRow("ADSAuthCredentials");
        Row sshCred = dataObject.getRow("ADSBasicAuthCredentials");
        credential.setCredentialStatus((Long) cred.get("AUTH_CREDENTIAL_STATUS"));
        credential.setUserName((String) sshCred.get("USERNAME"));
        credential.setPassword((String) sshCred.get("PASSWORD"));
        credential.setCredentialType(credentialType);
        return credential;
    }

    @Override
    public SelectQuery getQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSBasicAuthCredentials",
                new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSBasicAuthCredentials", "*"));
        return selectQuery;
    }

    @Override
    public boolean deleteCredential(Long credId,String ...  tablesToDelete) {
        return super.deleteCredential(credId, "ADSBasicAuthCredentials", "ADSAuthCredentials");
    }

    @Override
    public boolean isCredentialRenewable(BaseCredential baseCredential) {
        return Boolean.FALSE;
    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        return new BasicCredentials();
    }
}

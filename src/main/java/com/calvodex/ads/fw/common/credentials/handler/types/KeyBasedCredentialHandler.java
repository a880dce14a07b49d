/*
 * Handles credentials that consist of a single auth token. The token is stored in an
 * ADSKeyBasedAuthCredentials row keyed by the base ADSAuthCredentials id. Besides parsing, loading
 * and storing, the handler can validate a token. It asks the named consumer to build a validation
 * request, runs that request through the execution implementation from ObjectFactory, and records
 * the outcome as an ACTIVE or INACTIVE status. Such credentials are never reported as renewable.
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
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyBasedCredentialHandler extends BaseCredentialHandler
{
	private static final Logger LOGGER = Logger.getLogger(KeyBasedCredentialHandler.class.getName());

	private static KeyBasedCredentialHandler instance = null;

	public KeyBasedCredentialHandler(CredentialType credentialType)
	{
		super(credentialType);
	}

	/**
	 * Lazily creates a single shared handler. Later calls return that instance regardless of the
	 * credentialType they pass.
	 */
	public static synchronized BaseCredentialHandler getInstance(CredentialType credentialType)
	{
		if(instance == null)
		{
			instance = new KeyBasedCredentialHandler(credentialType);
		}
		return instance;
	}


	@Override
	public BaseCredential getCredential(JSONObject reqJsonObject) throws JSONException
	{
		KeyBasedCredentials cred = new KeyBasedCredentials();
		// A missing AUTH_TOKEN throws JSONException. Credentials parsed from a request are marked
		// temporary.
		cred.setAuthToken(reqJsonObject.getString("AUTH_TOKEN"));
		cred.setIsTempCred(Boolean.TRUE);
		return cred;
	}

	@Override
	public void updateCredential(BaseCredential cred, JSONObject credDetails)
	{
		KeyBasedCredentials oauthCred = (KeyBasedCredentials) cred;
		// Updates only the in-memory object. The current token is kept when credDetails has no
		// AUTH_TOKEN.
		oauthCred.setAuthToken(credDetails.optString("AUTH_TOKEN",oauthCred.getAuthToken()));
	}

	/**
	 * Rewrites the token on the first key-based row loaded for the credential's id and returns the
	 * DataObject. This method makes no persistence call.
	 */
	@Override
	public DataObject updateCredential(BaseCredential cred) throws Exception
	{
		SelectQuery selectQuery = getQuery();
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), 0));
		DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
		Row row = dataObject.getFirstRow("ADSKeyBasedAuthCredentials");
		row.set("AUTH_TOKEN", ((KeyBasedCredentials) cred).getAuthToken());
		dataObject.updateRow(row);
		return dataObject;
	}

	@Override
	public DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean persist) throws Exception
	{
		Row baseCredRow = super.addAndGetBaseCredentialRow(cred, dataObject);
		Row keyBasedCredRow = new Row("ADSKeyBasedAuthCredentials");
		keyBasedCredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
		keyBasedCredRow.set("AUTH_TOKEN", ((KeyBasedCredentials) cred).getAuthToken());
		dataObject.addRow(keyBasedCredRow);
		// Without persist, the rows stay only in the caller's DataObject and the credential's id
		// stays unset.
		if(persist)
		{
			dataObject = DBHandler.getPersistenceObject().add(dataObject);
			cred.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
		}
		return dataObject;
	}


	/**
	 * An authCredentialId of -1 asks for a new base row. Any other value reuses the existing base
	 * row with that id, and only a new token row is added.
	 */
	@Override
	public Long createNewCredentialEntry(JSONObject credential, Long authCredentialId) throws Exception
	{
		BaseCredential credentialObject = getCustomCredential(credential);
		// The ACTIVE status is put into the JSON after the credential object has been parsed, but
		// before any new base row is built from that same JSON.
		credential.put("AUTH_CREDENTIAL_STATUS", CredentialConstants.CREDENTIAL_STATUS.ACTIVE.getStatusType());
		DataObject dataObject = new WritableDataObject();
		Row baseCredRow;
		if(authCredentialId != -1)
		{
			baseCredRow = getBaseCredentialRow(authCredentialId);
		}
		else
		{
			baseCredRow = super.addAndGetBaseCredentialRow(dataObject, credential);
		}
		Row keyBasedCredRow = new Row("ADSKeyBasedAuthCredentials");
		keyBasedCredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
		keyBasedCredRow.set("AUTH_TOKEN", ((KeyBasedCredentials)credentialObject).getAuthToken());
		dataObject.addRow(keyBasedCredRow);
		// Unlike the other create method, this always persists. For a new base row the id is read
		// from the DataObject that add returns.
		DataObject addedObject = DBHandler.getPersistenceObject().add(dataObject);
		credentialObject.setAuthCredentialId(authCredentialId != -1 ? (Long) baseCredRow.get("AUTH_CREDENTIAL_ID")
				: (Long) addedObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
		return credentialObject.getAuthCredentialId();
	}

	/**
	 * Returns whether the execution implementation reported success. Every outcome also updates
	 * the stored status: ACTIVE on success, INACTIVE on failure or exception.
	 */
	@Override
	public boolean validateCredential(BaseCredential credential, JSONObject additionalAdsProperties, String consumerName) throws Exception
	{
		try
		{
			CredentialConsumerInterface credentialConsumerImpl = CredentialHandler.getConsumerImpl(consumerName);
			JSONObject moduleProps = credentialConsumerImpl.getConsumerDetailsForCredential(credential);
			// Merging happens only when the consumer returns properties. A null moduleProps is
			// still passed on to the request builder and the validator.
			if(moduleProps != null)
			{
				JSONUtil.mergeJSON(additionalAdsProperties, moduleProps,false);
			}
			Object credentialValidationObject = credentialConsumerImpl.getAPIKeyValidateRequest(moduleProps, (KeyBasedCredentials)credential);

			CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");

			HttpUtil.HttpResult httpResult = credentialExecutionInterface.validateKeyCredential(credentialValidationObject, (KeyBasedCredentials)credential, moduleProps);
			CredentialHandler.updateCredentialStatus(credential, httpResult.isSuccess() ? CredentialConstants.CREDENTIAL_STATUS.ACTIVE : CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
			return httpResult.isSuccess();
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Exception Occurred while validating credential :: " + exception.getMessage(), exception);
			CredentialHandler.updateCredentialStatus(credential, CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
			// After the status is set to INACTIVE, the original exception is rethrown, so callers
			// see the failure instead of a false result.
			throw exception;
		}
	}

	@Override
	public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception
	{
		SelectQuery selectQuery = getQuery();
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, 0));
		// The query result is appended to the caller's DataObject, and the first row of each table
		// is then read from the combined object.
		dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));
		Row keyBasedCredRow = dataObject.getRow("ADSKeyBasedAuthCredentials");
		Row baseCredRow = dataObject.getRow("ADSAuthCredentials");
		KeyBasedCredentials keyBasedCredentials = new KeyBasedCredentials();
		keyBasedCredentials.setAuthCredentialId((Long) keyBasedCredRow.get("AUTH_CREDENTIAL_ID"));
		// Unlike the other handlers, this load also copies the status from the base row.
		keyBasedCredentials.setCredentialStatus((Long) baseCredRow.get("AUTH_CREDENTIAL_STATUS"));
		keyBasedCredentials.setAuthToken((String) keyBasedCredRow.get("AUTH_TOKEN"));
		keyBasedCredentials.setCredentialType(this.credentialType);
		return keyBasedCredentials;
	}

	@Override
	public SelectQuery getQuery()
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
		// All columns of the base table and of the key-based table are selected, joined on
		// AUTH_CREDENTIAL_ID.
		selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSKeyBasedAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 1));
		selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSKeyBasedAuthCredentials", "*"));
		return selectQuery;
	}

	@Override
	public boolean isCredentialRenewable(BaseCredential credential)
	{
		return false;
	}


	@Override
	public boolean deleteCredential(Long credentialId, String... tableNames)
	{
		// The caller's tableNames are ignored. The token table is listed before the base table.
		return super.deleteCredential(credentialId, "ADSKeyBasedAuthCredentials", "ADSAuthCredentials");
	}

	@Override
	public BaseCredential getCredentialInstance() throws JSONException {
		return new KeyBasedCredentials();
	}
}

/*
 * Static entry point for credential operations: it resolves the handler for a credential and
 * passes create, update, validate, renew, revoke and delete calls through to it. A handler comes
 * from its type: by credential id via the ADSAuthCredentialTypes row, by type name, or by a JSON
 * type description. Its class is loaded through WhitelistedReflectionHandler, and its static
 * getInstance(CredentialType) is invoked. Consumer implementations, TFA verifiers and permission
 * validators are also instantiated from class names read from tables. A consumer-name cache is
 * filled once when the class loads, and link names for ADSAuthCredentials rows are generated here,
 * with a random suffix when a clash is found.
 */
package com.calvodex.ads.fw.common.credentials;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialConstants.CREDENTIAL_STATUS;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.handler.types.Oath2CredentialHandler;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialConsumerInterface;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialExecutionInterface;
import com.calvodex.ads.fw.common.credentials.scopevalidator.BasePermissionValidator;
import com.calvodex.ads.fw.common.credentials.tfa.ADSCredentialTFAType;
import com.calvodex.ads.fw.common.credentials.tfa.validator.ADSCredentialTFAValidatorInterface;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialHandler
{
	
	private static final Logger LOGGER = Logger.getLogger(CredentialHandler.class.getName());
	/**
	 * Maps each CONSUMER_NAME to a table holding its CONSUMER_CREDENTIAL_IMPL class name.
	 * Hashtable rejects null keys and values, so a consumer row with a null name or null impl
	 * throws mid-load and leaves the cache partly filled.
	 */
	public static volatile Hashtable<String, Hashtable<String,Object>> credentialConsumerCache = new Hashtable<>();
	
	static {
		// A load failure is only logged, so the class still initialises; getConsumerImpl then
		// returns null for any consumer that did not make it into the cache.
		try
		{
			initializeCredentialConsumerMap();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while initializing Credential Consumer Map :: "+e.getMessage(), e);
		}
	}
	
	private static void initializeCredentialConsumerMap() throws Exception
	{
		// The guard means a second call neither reloads nor refreshes the map once it holds any
		// entry.
		if (credentialConsumerCache.isEmpty())
		{
			LOGGER.log(Level.INFO, "Initializing Credential Consumer Map");
			Persistence persistence=DBHandler.getPersistenceObject();
			// A null criteria fetches every row of ADSCredentialConsumers.
			DataObject consumerMapDO = persistence.get("ADSCredentialConsumers", (Criteria) null);
			Iterator<Row> consumerIterator = consumerMapDO.getRows("ADSCredentialConsumers");
			while(consumerIterator.hasNext())
			{
				Row consumerRow = consumerIterator.next();
				Hashtable<String, Object> credentialDetails = new Hashtable<>();
				credentialDetails.put("CONSUMER_CREDENTIAL_IMPL",consumerRow.get("CONSUMER_CREDENTIAL_IMPL"));
				credentialConsumerCache.put((String)consumerRow.get("CONSUMER_NAME"), credentialDetails);	
			}
		}
	}
	
	public static CredentialConsumerInterface getConsumerImpl(String consumerName)
	{
		try
		{
			// An unknown consumer name yields no map entry, so the getString below fails and the
			// method falls through to the logged null return.
			JSONObject consumerDetails = new JSONObject(credentialConsumerCache.get(consumerName));
			// The stored class name is loaded with the interface name as the expected type and
			// instantiated through its no-argument constructor.
			return (CredentialConsumerInterface) (new WhitelistedReflectionHandler()).forName(consumerDetails.getString("CONSUMER_CREDENTIAL_IMPL"), "", CredentialConsumerInterface.class.getName()).newInstance();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while getting consumer impl :: "+e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * This method is to get credential handler instance by passing CredentialId
	 * @param credentialId
	 * @return
	 */
	public static BaseCredentialHandler getInstanceFromId(Long credentialId)
	{
		try
		{
			Persistence persistence = DBHandler.getPersistenceObject();
 
			// Selects the credential type row tied to this credential id, and getRow takes that
			// row as the type description for the handler.
			DataObject dataObject = persistence.get("ADSAuthCredentialTypes", (new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL)));

			CredentialType type = new CredentialType(dataObject.getRow("ADSAuthCredentialTypes"));

			// invoke(null, ...) requires getInstance to be a static method taking a CredentialType
			// on the handler class.
			return (BaseCredentialHandler) (new WhitelistedReflectionHandler()).forName(type.getHandlerClass(), BaseCredentialHandler.class.getName(), (String) null).getMethod("getInstance", CredentialType.class).invoke(null, type);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while getting credential handler instance", e);
			// Any failure, including a missing type row, reaches callers as a RuntimeException
			// carrying only the message; the original exception is kept only in the log.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * This method is to get credential handler by passing Credential Type
	 * @param credentialType
	 * @return
	 * @throws Exception
	 */
	public static BaseCredentialHandler getInstanceFromType(String credentialType) throws Exception
	{
		// Unlike getInstanceFromId, lookup and reflection failures propagate as checked
		// exceptions.
		CredentialType type = new CredentialType(credentialType);
		return (BaseCredentialHandler) (new WhitelistedReflectionHandler()).forName(type.getHandlerClass(), BaseCredentialHandler.class.getName(), (String) null).getMethod("getInstance", CredentialType.class).invoke(null, type);
	}

	/**
	 * This method is to get credential handler by passing credential object
	 * @param credentialObject
	 * @return
	 * @throws Exception
	 */
	public static BaseCredentialHandler getInstanceFromCredentialObj(JSONObject credentialObject) throws Exception
	{
		// HANDLER_CLASS, CONFIG_TABLE_NAME and AUTH_TYPE_NAME are all required; a missing key
		// throws JSONException before any class is loaded.
		CredentialType type = new CredentialType(credentialObject.getString("HANDLER_CLASS"), credentialObject.getString("CONFIG_TABLE_NAME"), credentialObject.getString("AUTH_TYPE_NAME"));
		return (BaseCredentialHandler) (new WhitelistedReflectionHandler()).forName(type.getHandlerClass(), BaseCredentialHandler.class.getName(), (String) null).getMethod("getInstance", CredentialType.class).invoke(null, type);
	}

	/**
	 * This method is to create new credential by passing BaseCredential object and retruns Data Object
	 * @param credential
	 * @param dataObject
	 * @param persist
	 * @return
	 * @throws Exception
	 */
	public static DataObject createNewCredentialEntry(BaseCredential credential, DataObject dataObject, boolean persist) throws Exception {
		// Delegates to the handler already bound to the credential, so the credential's own type
		// decides where the entry is written.
		return credential.getCredentialHandlerInstance().createNewCredentialEntry(credential, dataObject, persist);
	}

	/**
	 * This method is to create new credential
	 * @param credential
	 * @return
	 * @throws Exception
	 */
	public static DataObject createNewCredentialEntry(BaseCredential credential) throws Exception {
		// Starts from an empty DataObject and asks the handler to persist immediately.
		return createNewCredentialEntry(credential, DBHandler.getPersistenceObject().constructDataObject(), true);
	}

	/**
	 * This method is to create new credential by passing credential type, credential object and authCredentialId
	 * @param credentialType
	 * @param credentialObject
	 * @param authCredentialId
	 * @return
	 * @throws Exception
	 */
	public static Long createNewCredentialEntry(String credentialType, JSONObject credentialObject, Long authCredentialId, String consumerName, Boolean isValidate) throws Exception {
		// Stays true when validation is skipped, so an unvalidated request always creates the
		// entry; isValidate must be non-null because it is unboxed.
		boolean isCreate = true;
		BaseCredentialHandler baseCredentialHandler = getInstanceFromType(credentialType);
		if(isValidate){
			BaseCredential credential = baseCredentialHandler.getCustomCredential(credentialObject);
			isCreate = baseCredentialHandler.validateCredential(credential, credentialObject, consumerName);
			// Runs whether or not validation passed, writing handler-side values back into
			// credentialObject before it is used for creation.
			baseCredentialHandler.updateCredentialObject(credential, credentialObject);
		}
		if(isCreate){
			// The rotation job is registered before the entry is written, and only when creation
			// will go ahead.
			CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
			credentialExecutionInterface.addCredentialRotationJob();
		}
		// Null tells the caller that validation rejected the credential and nothing was created.
		return isCreate ? baseCredentialHandler.createNewCredentialEntry(credentialObject, authCredentialId) : null;
	}

    public static Long createNewCredentialEntry(String credentialType, JSONObject credentialObject, Long authCredentialId) throws Exception {
        // Skips both validation and rotation-job registration.
        return getInstanceFromType(credentialType).createNewCredentialEntry(credentialObject, authCredentialId);
    }

    public static void updateCredentialEntry(BaseCredential cred) throws Exception {
		cred.getCredentialHandlerInstance().updateCredentialEntry(cred);
	}

	//Credential update call from JSON
	public static boolean updateCredentialEntry(Long authCredentialId, JSONObject credentialObject, Boolean isTypeChange, String consumerName, String newCredentialType, Boolean isValidate) throws Exception {
		// Loads the stored credential through the single-argument getCredential, which does no
		// expiry check or renewal.
		BaseCredential credential = getCredential(authCredentialId);
		return updateCredentialEntry(credential, credentialObject, isTypeChange, consumerName, newCredentialType, isValidate);
	}

	public static boolean updateCredentialEntry(BaseCredential credential, JSONObject credentialObject, Boolean isTypeChange, String consumerName, String newCredentialType, Boolean isValidate) throws Exception {
		try
		{
			// isTypeChange is unboxed here, so null throws NullPointerException before anything is
			// written.
			if (isTypeChange) {
				// Captured before the new entry exists, because the old config table must still be
				// known when its row is deleted below.
				String oldConfigTableName = credential.getCredentialType().getConfigTableName();
				// Combines the request with the stored credential's JSON so the new type's handler
				// receives both when it creates its entry under the same AUTH_CREDENTIAL_ID.
				credentialObject = JSONUtil.mergeJSON(credentialObject,credential.credentialJson(Boolean.FALSE), Boolean.FALSE);
				Long authCredentialId = createNewCredentialEntry(newCredentialType, credentialObject, credential.getAuthCredentialId(), consumerName, isValidate);
				// The base table is updated even when validation rejected the new type.
				updateAuthCredentialBaseTable(credential.getAuthCredentialId() ,credentialObject);
				// Only a created entry causes the old config row to be removed and AUTH_TYPE_ID to
				// be switched, so a rejected type change keeps the old type active.
				if(authCredentialId != null){
					CredentialHandler.clearCredentialEntry(credential, oldConfigTableName, newCredentialType);
				}
			}else{
				// Applies the request to the in-memory credential first, so the validation below
				// sees the new values.
				CredentialHandler.updateCredential(credential, credentialObject);
				if(!isValidate || CredentialHandler.validate(credential, credentialObject, consumerName)){
					CredentialHandler.updateAuthCredentialBaseTable(credential.getAuthCredentialId() ,credentialObject);
					CredentialHandler.updateCredentialEntry(credential);	
				}
			}
			// True is returned whenever no exception occurs, including when validation rejected
			// the change and nothing was written.
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception Occurred whiled updating credential :: "+e.getMessage(), e);
			throw e;
		}
	}

	public static void clearCredentialEntry(BaseCredential cred, String oldConfigTableName, String newCredentialType) throws Exception {
		// Deletes by AUTH_CREDENTIAL_ID in the old config table, so every config row for this
		// credential in that table is removed.
		DBHandler.getPersistence().delete((new Criteria(Column.getColumn(oldConfigTableName, "AUTH_CREDENTIAL_ID"),cred.getAuthCredentialId(), QueryConstants.EQUAL)));
		//Updating AUTH_TYPE_ID
		Long newCredentialTypeId = (Long) DBUtil.getColumnValue("ADSAuthCredentialTypes", "AUTH_TYPE_ID", new Criteria(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"), newCredentialType, QueryConstants.EQUAL));
		Map<String,Object> authCredentialMap = new HashMap<String,Object>();
		authCredentialMap.put("AUTH_TYPE_ID",newCredentialTypeId);
		// Points the base row at the new type, so later getInstanceFromId calls resolve the new
		// handler.
		CredentialHandler.getInstanceFromId(cred.getAuthCredentialId()).executeUpdateQuery("ADSAuthCredentials", authCredentialMap, new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), QueryConstants.EQUAL));
	}

	public static void updateCredential(BaseCredential credential, JSONObject credentialObject) throws Exception {
		credential.getCredentialHandlerInstance().updateCredential(credential,credentialObject);
	}

	/**
	 * Rewrites all five base columns on every call: absent keys give a null name and status,
	 * IS_CREDENTIAL_ROTATABLE false and IS_VISIBLE true, so a partial JSON overwrites existing
	 * values.
	 */
	public static void updateAuthCredentialBaseTable(Long authCredentialId, JSONObject credentialObject) throws Exception {
		Criteria authCredentialCriteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), authCredentialId, QueryConstants.EQUAL);
		Map<String,Object> authCredentialMap = new HashMap<String,Object>();
		authCredentialMap.put("AUTH_CREDENTIAL_NAME",credentialObject.optString("AUTH_CREDENTIAL_NAME", null));
		// The link name is regenerated from the name on every update, through the clash check in
		// getFormattedLinkName.
		authCredentialMap.put("LINK_NAME", getLinkName(credentialObject.optString("AUTH_CREDENTIAL_NAME", null)));
		authCredentialMap.put("AUTH_CREDENTIAL_STATUS",!credentialObject.has("AUTH_CREDENTIAL_STATUS") ? null : Long.valueOf(credentialObject.getLong("AUTH_CREDENTIAL_STATUS")));
		authCredentialMap.put("IS_CREDENTIAL_ROTATABLE", credentialObject.optBoolean("IS_CREDENTIAL_ROTATABLE", Boolean.FALSE));
		authCredentialMap.put("IS_VISIBLE", credentialObject.optBoolean("IS_VISIBLE", Boolean.TRUE));
		CredentialHandler.getInstanceFromId(authCredentialId).executeUpdateQuery("ADSAuthCredentials", authCredentialMap, authCredentialCriteria);
	}

	public static String getLinkName(String credentialName)throws DataAccessException{
		// The raw name is kept aside because getFormattedLinkName chooses its query on whether a
		// real name was given.
		String authCredentialName = credentialName;
		if(credentialName == null){
			credentialName = "System_Gen";
		}
		// Every character other than letters, digits and spaces becomes a space, then spaces
		// become underscores; "My Cred-1" gives "My_Cred_1" and a null name gives "System_Gen".
		String linkName = credentialName.replaceAll("[^a-zA-Z0-9 ]", " ");
		linkName = linkName.replace(" ", "_");
		return getFormattedLinkName(linkName, authCredentialName);
	}

	/**
	 * Synchronized on the class so that concurrent callers in this process run the clash query and
	 * suffix choice one at a time.
	 */
	private static synchronized String getFormattedLinkName(String linkName, String authCredentialName) throws DataAccessException{
		SelectQuery authCredentialQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
		authCredentialQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"));
		authCredentialQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "LINK_NAME"));
		if(authCredentialName != null){
			// For "My_Cred_1" the name pattern is "My?Cred?1" and the link-name pattern is
			// "My_Cred_1", and a row matching either counts as a clash.
			authCredentialQuery.setCriteria(
				new Criteria(
					Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"),linkName.replace("_", "?"), 
					QueryConstants.LIKE
				).or(
					new Criteria(
						Column.getColumn("ADSAuthCredentials", "LINK_NAME"),linkName, 
						QueryConstants.LIKE
					)
				)
			);
		}else{
			// With no name given, rows are matched on a null AUTH_CREDENTIAL_NAME rather than on
			// "System_Gen".
			authCredentialQuery.setCriteria(
				new Criteria(
					Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"),authCredentialName, 
					QueryConstants.EQUAL
				)
			);
		}
		DataObject authCredentialsDO = DBHandler.getPersistenceObject().get(authCredentialQuery);
		int count = authCredentialsDO.size("ADSAuthCredentials");
		if(count > 0){
			Row authCredRow ;
			// nextInt(900000) gives 0 to 899999, so the suffix is always six digits, 100000 to
			// 999999.
			int itr = (new SecureRandom()).nextInt(900000) + 100000; 
			while(true)
			{
				String newLinkName = linkName+"_"+itr;
				// A candidate such as "My_Cred_1_483920" is checked only against the rows fetched
				// above; the loop draws again until one is unused there.
				authCredRow = authCredentialsDO.getRow("ADSAuthCredentials",
					new Criteria(
						Column.getColumn("ADSAuthCredentials", "LINK_NAME"),newLinkName, 
						QueryConstants.EQUAL
					)
				);
				if(authCredRow == null){
					return newLinkName;
				}
				itr = (new SecureRandom()).nextInt(900000) + 100000;
			}
		}
		// No matching row means the cleaned name is used without a suffix.
		return linkName;
	}

	public static BaseCredential getCustomCredentialFromObject(JSONObject reqJsonObject) throws JSONException{
		try
		{
			// Without an embedded type description, the request must instead carry TYPE and goes
			// through getCustomCredential.
			if(!reqJsonObject.has("CREDENTIAL_TYPE_OBJECT")){
				return getCustomCredential(reqJsonObject);
			}
			// Credential fields come from CREDENTIAL_JSON when it is an object, otherwise from the
			// request itself.
			JSONObject credentialJson = reqJsonObject.optJSONObject("CREDENTIAL_JSON");
			if (credentialJson == null) {
				credentialJson = reqJsonObject;
			}
			return getInstanceFromCredentialObj(reqJsonObject.getJSONObject("CREDENTIAL_TYPE_OBJECT")).getCustomCredential(credentialJson);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while getting credential handler instance", e);
			// Although JSONException is declared, every failure here surfaces as a
			// RuntimeException carrying the message.
			throw new RuntimeException(e.getMessage());
		}
	}

	public static BaseCredential getCustomCredential(JSONObject reqJsonObject) throws JSONException{
		try
		{
			// TYPE is required; a missing key fails here and is rethrown as a RuntimeException.
			String type = reqJsonObject.getString("TYPE");
			JSONObject credentialJson = reqJsonObject.optJSONObject("CREDENTIAL_JSON");
			if (credentialJson == null) {
				credentialJson = reqJsonObject;
			}
			return getInstanceFromType(type).getCustomCredential(credentialJson);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while getting credential handler instance", e);
			throw new RuntimeException(e.getMessage());
		}
	}


	/**
	 * This method is to validate credential from BaseCredential object
	 * @param credential
	 * @return
	 * @throws Exception
	 */
	public static boolean validate(BaseCredential credential, JSONObject consumerDetails, String consumerName) throws Exception {
		// The consumer's details and name are passed to the handler that belongs to the
		// credential's type.
		return credential.getCredentialHandlerInstance().validateCredential(credential, consumerDetails, consumerName);
	}

	/**
	 * This method is to revoke credential by passing CredentialId, ConumerName and ModuleProps
	 * @param credentialId
	 * @param consumerName
	 * @param moduleProps
	 * @return
	 */
	public static boolean revoke(Long credentialId, String consumerName, JSONObject moduleProps) throws Exception{
		// The handler is resolved from the stored type row, so the credential id must exist.
		return CredentialHandler.getInstanceFromId(credentialId).revokeCredential(credentialId, consumerName, moduleProps);
	}

	/**
	 * This method is to renew credential by passing BaseCredential object and ConsumerName
	 * @param credential
	 * @param consumerName
	 * @return
	 */
	public static boolean renewCredential(BaseCredential credential, String consumerName) throws Exception{
		// Renewal is decided entirely by the credential's own handler.
		return credential.getCredentialHandlerInstance().renewCredential(credential, consumerName);
	}

	public static boolean renewCredential(BaseCredential credential, String consumerName, JSONObject addtionalProps) throws Exception{
		return credential.getCredentialHandlerInstance().renewCredential(credential, consumerName,addtionalProps);
	}
	
	public static Long getCredentialId(String linkName)
    {
		// Returns whatever DBUtil yields for the row whose LINK_NAME equals linkName exactly.
		return (Long) DBUtil.getColumnValue("ADSAuthCredentials", "AUTH_CREDENTIAL_ID", new Criteria(Column.getColumn("ADSAuthCredentials", "LINK_NAME"), linkName, QueryConstants.EQUAL));
    }

	public static BaseCredential getCredential(String linkName) throws Exception
    {
		// Plain load without expiry check, as in getCredential(Long).
		return getCredential(getCredentialId(linkName));
    }

	public static BaseCredential getCredential(String linkName, String consumerName) throws Exception
    {
		// Goes through the consumer-aware path, so an expired credential is renewed before being
		// returned.
		return getCredential(getCredentialId(linkName), consumerName);
    }

	/**
	 * This method is to get credential from CredentialId
	 * @param credentialId
	 * @return
	 * @throws Exception
	 */
	public static BaseCredential getCredential(Long credentialId) throws Exception {
		// No expiry check or renewal happens on this path.
		return getInstanceFromId(credentialId).getCredential(credentialId);
	}

	/**
	 * This method is get credential by passing Credential Id
	 * @param credentialId
	 * @return
	 * @throws Exception
	 */
	public static BaseCredential getCredential(Long credentialId, String consumerName) throws Exception {
		// Passes a null subtype, so the plain handler lookup is used below.
		return getCredential(credentialId, consumerName, (String) null);
	}

	/**
	 * This method is to get credential from credentialId
	 * @param credentialId
	 * @return
	 * @throws Exception
	 */
	public static BaseCredential getCredential(Long credentialId, String consumerName, String subType) throws Exception {
		// Always supplies a non-null JSONObject, so calls that arrive here renew through the
		// three-argument renewCredential.
		return getCredential(credentialId, consumerName, subType, new JSONObject());
	}

	public static BaseCredential getCredential(Long credentialId, String consumerName, JSONObject additionalProps) throws Exception {
		// A null additionalProps reaching the four-argument method selects the two-argument
		// renewal instead.
		return getCredential(credentialId, consumerName, null, additionalProps);
	}

	public static BaseCredential getCredential(Long credentialId, String consumerName, String subType, JSONObject additionalProps) throws Exception {
		BaseCredentialHandler baseCredentialHandler = getInstanceFromId(credentialId);
		// A null or empty subtype loads the main credential; otherwise the handler loads the named
		// subtype.
		BaseCredential baseCredential = StringUtil.isNullOrEmpty(subType) ? baseCredentialHandler.getCredential(credentialId) : baseCredentialHandler.getCredential(credentialId, subType);
		// The renewal result is not checked, and the credential object loaded before renewal is
		// what gets returned.
		if(baseCredentialHandler.isCredentialExpired(baseCredential)){
			if(additionalProps != null){
				CredentialHandler.renewCredential(baseCredential, consumerName, additionalProps);
			}else{
				CredentialHandler.renewCredential(baseCredential, consumerName);
			}
		}
		return baseCredential;
	}
	
	public static Long processTFARequestForCredential(Long tfaTypeId, String clientIdentifierExpression, JSONObject request, String consumerName) throws Exception{
		// The TFA type record names the verifier class, which is then loaded and instantiated by
		// reflection.
		ADSCredentialTFAType tfaType = new ADSCredentialTFAType(tfaTypeId, clientIdentifierExpression);
		ADSCredentialTFAValidatorInterface baseExecutorImpl = (ADSCredentialTFAValidatorInterface) (new WhitelistedReflectionHandler()).forName(tfaType.getTFAVerifierImpl(), "", ADSCredentialTFAValidatorInterface.class.getName()).newInstance();
		return baseExecutorImpl.processTFARequestForCredential(tfaType, request, consumerName);
	}

	public static JSONObject validateTFAResponse(JSONObject request, Long tfaTypeId, Long bufferId, String credentialType, String clientIdentifierExpression, String consumerName, boolean isCreate) throws Exception{
		ADSCredentialTFAType tfaType = new ADSCredentialTFAType(tfaTypeId, clientIdentifierExpression);
		// The verifier class is resolved the same way as in processTFARequestForCredential, and
		// the bufferId and client expression are passed to it.
		ADSCredentialTFAValidatorInterface baseExecutorImpl = (ADSCredentialTFAValidatorInterface) (new WhitelistedReflectionHandler()).forName(tfaType.getTFAVerifierImpl(), "", ADSCredentialTFAValidatorInterface.class.getName()).newInstance();
		return baseExecutorImpl.validateTFAResponse(tfaType, request, bufferId, clientIdentifierExpression, consumerName);
	}

	/**
	 * This method is to delete credential by credentialId
	 * @param credentialId
	 * @return
	 */
	public static boolean deleteCredential(Long credentialId) {
		// Handler lookup failures arrive as RuntimeException from getInstanceFromId.
		return getInstanceFromId(credentialId).deleteCredential(credentialId);
	}

	/**
	 * This method is to destroy credential by credentialId, ConumerName and ModuleProps
	 * @param credentialId
	 * @param consumerName
	 * @param moduleProps
	 * @return
	 * @throws Exception
	 */
	public static boolean destroyCredential(Long credentialId, String consumerName, JSONObject moduleProps) throws Exception {
		Boolean revoked = Boolean.valueOf(false);
		BaseCredentialHandler credentialHandler = getInstanceFromId(credentialId);
		// Loaded only to ask whether it has an expiry; getCredential resolves its handler again
		// separately.
		BaseCredential credential = getCredential(credentialId);
		if(credential.hasExpiry()){
			// Only credentials with an expiry are revoked first, and the revoke result does not
			// stop the delete below.
			credentialHandler.revokeCredential(credentialId, consumerName, moduleProps);
		}
		return credentialHandler.deleteCredential(credentialId);
	}

	/**
	 * This method is to check if credential name already exist from credentialProps
	 * @param credentialProps
	 * @return
	 * @throws Exception
	 */
	public static boolean isCredentialNameExist(JSONObject credentialProps) throws Exception { // Only duplicate check.
		// A missing AUTH_CREDENTIAL_NAME throws JSONException; the name is cleaned like
		// getLinkName but with no suffix, so "My Cred-1" is checked as "My_Cred_1".
		String linkName = credentialProps.getString("AUTH_CREDENTIAL_NAME");
		linkName = linkName.replaceAll("[^a-zA-Z0-9 ]", " ");
		linkName = linkName.replace(" ", "_");
		Criteria credentialNameExistCriteria = new Criteria(Column.getColumn("ADSAuthCredentials","AUTH_CREDENTIAL_NAME"), credentialProps.getString("AUTH_CREDENTIAL_NAME"), QueryConstants.EQUAL);
		Criteria credentialLinkNameExistCriteria = new Criteria(Column.getColumn("ADSAuthCredentials","LINK_NAME"), linkName, QueryConstants.EQUAL);
		DataObject authCredentialObject = DBHandler.getPersistenceObject().get("ADSAuthCredentials", credentialNameExistCriteria.or(credentialLinkNameExistCriteria));
		if (!authCredentialObject.isEmpty()) {
			Row credentialLinkNameRow = authCredentialObject.getRow("ADSAuthCredentials", credentialLinkNameExistCriteria);
			Row credentialNameRow = authCredentialObject.getRow("ADSAuthCredentials", credentialNameExistCriteria);
            // An exact name match is reported before a link-name match, so when both exist the
            // name error wins.
            if(credentialNameRow != null){
                throw new Exception("ads.credential.common.error.name_exists");
            }else if(credentialLinkNameRow != null){
                throw new Exception("ads.credential.common.error.link_name_exists");
            }
		}
		// Never returns true: a clash is signalled only by an exception whose message is a
		// resource key.
		return false;
	}

	/**
	 * This method is to get credential status by CredentialId
	 * @param credentialId
	 * @return
	 * @throws Exception
	 */
	public static CredentialConstants.CREDENTIAL_STATUS getCredentialStatus(Long credentialId) throws Exception {
		DataObject authCredentialObject = DBUtil.getDataObject("ADSAuthCredentials", "AUTH_CREDENTIAL_ID", credentialId);
		Row authCredentialRow = authCredentialObject.getRow("ADSAuthCredentials");
		// The stored Long status is mapped to the enum by CREDENTIAL_STATUS.getCredentialStatus.
		return CREDENTIAL_STATUS.getCredentialStatus((Long) authCredentialRow.get("AUTH_CREDENTIAL_STATUS"));
	}

	/**
	 * This method is to update credential status by passing BaseCredentials and HTTPStatusCode
	 * @param baseCredential
	 * @param statusCode
	 */
	public static void updateCredentialStatusFromResponse(BaseCredential baseCredential, int statusCode) {
		try {
			// Only 401 and 403 mark the credential inactive; every other status code leaves it
			// unchanged.
			if(statusCode == 401 || statusCode == 403){
				updateCredentialStatus(baseCredential, CREDENTIAL_STATUS.INACTIVE);
			}
		} catch (Exception e) {
			// Errors are logged rather than thrown, so callers handling an HTTP response are not
			// interrupted by a failed status write.
			LOGGER.log(Level.SEVERE, "Exception Occurred while updating Credential Status : "+e.getMessage(), e);
		}
	}

	/**
	 * This method is to update credential status by passing BaseCredententials and New Status
	 * @param baseCredential
	 * @param credentialStatus
	 * @throws Exception
	 */
	public static void updateCredentialStatus(BaseCredential baseCredential, CREDENTIAL_STATUS credentialStatus) throws Exception {
		// Temporary credentials are never written, and no update runs when the stored status
		// already equals the target.
		if(!baseCredential.isTempCred() && !baseCredential.getCredentialStatus().equals(credentialStatus.getStatusType()) ){
			// Only AUTH_CREDENTIAL_STATUS is written; the other base-table columns stay as they are.
			Map<String,Object> authCredentialMap = new HashMap<String,Object>();
			authCredentialMap.put("AUTH_CREDENTIAL_STATUS", credentialStatus.getStatusType());
			CredentialHandler.getInstanceFromId(baseCredential.getAuthCredentialId()).executeUpdateQuery("ADSAuthCredentials", authCredentialMap, new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), baseCredential.getAuthCredentialId(), QueryConstants.EQUAL));
		}
	}

	/**
	 * This method is to get OAuth credential status
	 * @param stateId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getOauthCredentialStatus(final Long stateId) throws Exception {
		JSONObject authStatus = new JSONObject();
		try {
			Row stateRow = Oath2CredentialHandler.getStateRow(stateId);
			// On any failure the caller gets an empty JSONObject instead of the state row.
			return JSONUtil.rowToJSON(stateRow);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, new StringBuilder()
				.append("Error occurred while getting state Row :: ")
				.append(e.getMessage()).toString(), e);
		}
		return authStatus;
	}


	public static Boolean isCredentialRenewable(Long credentialId) {
		try {
			BaseCredential credential = getCredential(credentialId);
			BaseCredentialHandler credentialHandler = credential.getCredentialHandlerInstance();
			// The check is made by the credential's own handler; any failure is logged and
			// reported as false, the same as "not renewable".
			return credentialHandler.isCredentialRenewable(credential);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, new StringBuilder()
				.append("Error Occurred while checking if credential is renewable :: ")
				.append(e.getMessage()).toString(), e);
		}
		return false;
	}

	public static Boolean verifyCredentialPermissions(BaseCredential credential, Long validatorId) {
		try {
			// The same criteria filters the join query and later picks the rule row out of the
			// result.
			Criteria validatorCriteria = new Criteria(Column.getColumn("ADSCredentialValidatorRule", "CREDENTIAL_VALIDATOR_ID"), validatorId, QueryConstants.EQUAL);
			SelectQuery permissionQuery = DBUtil.getJoinQuery("ADSCredentialValidatorRule", "ADSCredentialValidatorVSPermissionList", "CREDENTIAL_VALIDATOR_ID", "CREDENTIAL_VALIDATOR_ID", 2, validatorCriteria);
			permissionQuery.addJoin(new Join("ADSCredentialValidatorVSPermissionList", "ADSCredentialPermissionList", new String[]{"PERMISSION_LIST_ID"}, new String[]{"PERMISSION_LIST_ID"}, 2));
			permissionQuery.addSelectColumn(Column.getColumn("ADSCredentialPermissionList", "*"));
			permissionQuery.addSelectColumn(Column.getColumn("ADSCredentialValidatorRule", "*"));
			DataObject permissionDO = DBHandler.getPersistenceObject().get(permissionQuery);
			
			// The rule row names the validator class, and the validator receives the whole joined
			// DataObject, including every permission list row for this validator id.
			String validatorClassName = (String) permissionDO.getRow("ADSCredentialValidatorRule", validatorCriteria).get("PERMISSION_VALIDATOR_IMPL");
			BasePermissionValidator permissionValidator = (BasePermissionValidator) (new WhitelistedReflectionHandler()).forName(validatorClassName, "", BasePermissionValidator.class.getName()).newInstance();
			return permissionValidator.validateCredentialPermissions(credential, permissionDO);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, new StringBuilder()
					.append("Error Occurred while check credential permissions :: ")
					.append(e.getMessage()).toString(), e);
		}
		// Any failure, including a missing rule row, is reported as false, so a denied check and a
		// lookup error look the same to callers.
		return false;
	}

	public static boolean isDuplicateCredential(Object key, String authType, Long authCredentialId)
	{
		try
		{
			// An unknown auth type or handler error is logged and reported as not duplicate.
			return getInstanceFromType(authType).isDuplicateCredential(key, authType, authCredentialId);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while checking for duplicate key :: "+e.getMessage(), e);
		}
		return false;
	}

	public static Long getAuthTypeId(String authTypeName) {
		try
		{
			Criteria authTypeCriteria = new Criteria(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"), authTypeName, QueryConstants.EQUAL);
			return (Long) DBUtil.getColumnValue("ADSAuthCredentialTypes", "AUTH_TYPE_ID", authTypeCriteria);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while getting auth type id :: "+e.getMessage(), e);
		}
		// -1L is returned only when the lookup throws.
		return -1L;
	}
}

/*
 * Wraps CredentialHandler for the key-based credentials behind AI configurations. It creates a
 * credential from an API key and returns its id for the configuration row. It reads a stored token
 * into AICredentialData and replaces a token, found either by credential id or by configuration id
 * through ADSAIConfiguration.
 */
package com.calvodex.aiagent.common.configuration.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.aiagent.common.configuration.data.AICredentialData;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.AIConfigurationStatusCodes;

import org.json.JSONObject;

public final class AICredentialDAO {

    /**
     * Passes the id straight to CredentialHandler with no null check and wraps only the
     * authorization token.
     */
    public static AICredentialData getCredentialData(Long credentialId) throws Exception {
        return new AICredentialData(CredentialHandler.getCredential(credentialId).getAuthorizationToken());
    }

    /**
     * Builds a KEY_BASED credential from JSON parameters, creates the entry, and returns the id
     * read from the credential object after creation.
     */
    public static long createAuthCredentialEntry(String key) throws Exception {
        JSONObject params = new JSONObject();
        params.put("AUTH_TOKEN", key);
        params.put("TYPE", "KEY_BASED");
        KeyBasedCredentials credential = (KeyBasedCredentials) CredentialHandler.getCustomCredential(params);
        credential.setAuthToken(key);
        CredentialHandler.createNewCredentialEntry(credential);
        return credential.getAuthCredentialId();
    }

    /**
     * The parameter order (Long, String) differs from the other overload's (String, Long), so the
     * argument types alone decide which one runs. Throws INVALID_CONFIGURATION_ID when the
     * configuration id has no row.
     */
    public static void updateAuthToken(Long configurationId, String authToken) throws Exception {
        SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("ADSAIConfiguration"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "AI_CONFIGURATION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "CREDENTIAL_ID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAIConfiguration", "AI_CONFIGURATION_ID"), configurationId, QueryConstants.EQUAL));
        Row row = DBHandler.getPersistenceObject().get(selectQuery).getRow("ADSAIConfiguration");
        if (row != null) {
            Long credentialId = row.getLong("CREDENTIAL_ID");
            updateAuthToken(authToken, credentialId);
        } else {
            throw AIErrorCode.get(AIConfigurationStatusCodes.INVALID_CONFIGURATION_ID);
        }
    }

    /**
     * The cast throws ClassCastException if the stored credential is not a KeyBasedCredentials.
     */
    public static void updateAuthToken(String authToken, Long credentialID) throws Exception {
        KeyBasedCredentials credentials = (KeyBasedCredentials) CredentialHandler.getCredential(credentialID);
        credentials.setAuthToken(authToken);
        CredentialHandler.updateCredentialEntry(credentials);
    }

    /**
     * A private constructor keeps this static-only class from being instantiated.
     */
    private AICredentialDAO() {}
}

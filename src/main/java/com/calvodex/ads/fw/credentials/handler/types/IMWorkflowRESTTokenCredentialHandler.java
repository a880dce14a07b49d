/*
 * Manages REST-token integration credentials, which are stored as a base ADSAuthCredentials row
 * plus a linked ADSIMWorkflowRESTTokenCredentials row. Request JSON is turned into a credential
 * object, and create writes the two rows. Read joins those rows with ADSIMCredentials and fills in
 * host settings. getQuery supplies the base join used by both update and read. Before update
 * writes anything, it calls checkTightIntegration, which makes a GET call to the remote product.
 * Rows are changed only when that product reports trust.
 */
package com.calvodex.ads.fw.credentials.handler.types;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.types.IMWorkflowRESTTokenCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.incident.imworkflow.IMUtil;
import com.calvodex.ads.fw.incident.imworkflow.actions.admp.IMADMPUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.HttpURLConnection;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class IMWorkflowRESTTokenCredentialHandler extends BaseCredentialHandler {
    private static final Logger LOGGER = Logger.getLogger(IMWorkflowRESTTokenCredentialHandler.class.getName());


    /**
     * Set lazily by getInstance and then shared by every caller.
     */
    private static IMWorkflowRESTTokenCredentialHandler instance = null;

    protected IMWorkflowRESTTokenCredentialHandler(CredentialType type) {
        super(type);
    }

    /**
     * Synchronized, so concurrent first calls still build a single instance; the type from the
     * first call is kept, and the type argument of every later call is ignored.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType type) {
        if (instance == null) {
            instance = new IMWorkflowRESTTokenCredentialHandler(type);
        }
        return instance;
    }

    @Override
    public BaseCredential getCredential(JSONObject reqJsonObject) throws JSONException {
        IMWorkflowRESTTokenCredentials credential = new IMWorkflowRESTTokenCredentials();
        credential.setHost(getValue(reqJsonObject.optString("HOST", null)));
        credential.setProtocol(getValue(reqJsonObject.optString("PROTOCOL", null)));
        credential.setAuthToken(getValue(reqJsonObject.optString("AUTH_TOKEN", null)));
        credential.setDeviceType(getValue(reqJsonObject.optString("CRED_TYPE", null)));
        if (reqJsonObject.has("PORT")) {
            credential.setPort(Integer.parseInt(getValue(reqJsonObject.optString("PORT"))));
        }
        credential.setCredentialType(credentialType);
        return credential;
    }

    @Override
    public DataObject updateCredential(BaseCredential cred) throws Exception {

        IMWorkflowRESTTokenCredentials adsProductCred = (IMWorkflowRESTTokenCredentials) cred;

        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials","AUTH_CREDENTIAL_ID"),cred.getAuthCredentialId(), 0));
        DataObject dataObject =DBHandler.getPersistenceObject().get(selectQuery);

        if (checkTightIntegration(adsProductCred)) {
            Row row = dataObject.getFirstRow("ADSIMWorkflowRESTTokenCredentials");
            row.set("AUTH_TOKEN", ((IMWorkflowRESTTokenCredentials) cred).getAuthToken());
            row.set("HOST", ((IMWorkflowRESTTokenCredentials) cred).getHost());
            row.set("PROTOCOL", ((IMWorkflowRESTTokenCredentials) cred).getProtocol());
            row.set("PORT", ((IMWorkflowRESTTokenCredentials) cred).getPort());
            dataObject.updateRow(row);
            // Runs only on the trusted path, after the row values are set.
            IMADMPUtil.updateIntegrationDetails(true, adsProductCred);
            return dataObject;
        } else {
            throw new Exception("00001139");
        }
    }

    @Override
    public DataObject createNewCredentialEntry(BaseCredential credential, DataObject dataObject, boolean persist) throws Exception {
        IMWorkflowRESTTokenCredentials cred = (IMWorkflowRESTTokenCredentials) credential;


        Row baseCredRow = super.addAndGetBaseCredentialRow(credential, dataObject);
        Row adsProductCred = new Row("ADSIMWorkflowRESTTokenCredentials");
        adsProductCred.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));

        adsProductCred.set("AUTH_TOKEN", cred.getAuthToken());

        dataObject.addRow(adsProductCred);

        if (persist) {
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            // After the add, the base row holds the database-assigned id, which is copied back
            // onto the credential.
            cred.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }

        return dataObject;
    }

    @Override
    public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception {
        SelectQuery selectQuery = getQuery();
        selectQuery.addSelectColumn(Column.getColumn("ADSIMCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIMCredentialsVsAuthCredentials", "*"));

        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, 0));
        selectQuery.addJoin(new Join(Table.getTable("ADSAuthCredentials"), Table.getTable("ADSIMCredentialsVsAuthCredentials"), new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 2));
        selectQuery.addJoin(new Join(Table.getTable("ADSIMCredentialsVsAuthCredentials"), Table.getTable("ADSIMCredentials"), new String[]{"CRED_ID"}, new String[]{"CRED_ID"}, 2));

        dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));

        IMWorkflowRESTTokenCredentials credential = new IMWorkflowRESTTokenCredentials();
        credential.setAuthCredentialId(credentialId);
        credential.setCredentialType(credentialType);
        Row adsProductCred = dataObject.getRow("ADSIMWorkflowRESTTokenCredentials");
        Row adsImCred = dataObject.getRow("ADSIMCredentials");
        credential.setDeviceType((String) adsImCred.get("CRED_TYPE"));
        // The device type read from ADSIMCredentials.CRED_TYPE selects which product settings are
        // loaded.
        JSONObject productSettings = JumpToHandler.getProductSettings(credential.getDeviceType());
        // Uses the first key the settings iterator yields. Empty settings make next() throw
        // NoSuchElementException.
        JSONObject productDetails = productSettings.getJSONObject(String.valueOf((Object) productSettings.keys().next()));
        // The HELP column is parsed as JSON text.
        credential.setHelp(new JSONObject( (String) adsProductCred.get("HELP")));
        credential.setAuthToken((String) adsProductCred.get("AUTH_TOKEN"));

        // Fall back to the product's default connection settings when no host is stored
        if (adsProductCred.get("HOST") == null && productDetails.has("HOST")) {

            credential.setHost(productDetails.optString("HOST"));
            // Only the fallback lower-cases the protocol, so a default of "HTTPS" becomes "https",
            // while a stored protocol is used as-is.
            credential.setProtocol(productDetails.optString("PROTOCOL").toLowerCase());
            if (productDetails.has("PORT")) {
                credential.setPort(productDetails.getInt("PORT"));
            }

        } else {
            // This branch also runs when HOST is null and the product has no default HOST, leaving
            // host, protocol and port null.
            credential.setHost((String) adsProductCred.get("HOST"));
            credential.setProtocol((String) adsProductCred.get("PROTOCOL"));
            credential.setPort((Integer) adsProductCred.get("PORT"));
        }

        return credential;
    }

    @Override
    public SelectQuery getQuery() {
        // Joins the base credential table to the token table on AUTH_CREDENTIAL_ID and selects
        // every column of both tables.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));

        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSIMWorkflowRESTTokenCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIMWorkflowRESTTokenCredentials", "*"));
        return selectQuery;
    }

    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        // The tableNames argument is ignored. Both tables are always passed, with the token table
        // listed before the base table.
        return super.deleteCredential(credentialId, "ADSIMWorkflowRESTTokenCredentials", "ADSAuthCredentials");
    }

    // Asks the remote product whether it trusts this product for tight integration
    public boolean checkTightIntegration(IMWorkflowRESTTokenCredentials credential) throws Exception {
        HttpURLConnection connection = null;
        // The credential JSON supplies PRODUCT_ID and AUTH_TOKEN. API_URL must be added to it
        // before constructURL builds the address.
        JSONObject apiSettings = credential.credentialJson(false);
        JSONObject apiDetails = RestAPIUtil.getAPIDetails(apiSettings.getLong("PRODUCT_ID"), "IS_TRUSTED_PRODUCT");
        apiSettings.put("API_URL", apiDetails.getString("API_URL"));

        StringBuilder url = CommonUtil.constructURL(apiSettings);
        // The product name is URL-encoded and sent as the only query parameter.
        url.append("?PRODUCT_NAME="+ StrUtil.encodeURIComponent(CommonUtil.getProductName(),true));
        connection = ADSURLConnection.openADSURLConnection(url.toString(), 75000, "GET");
        connection.setDoOutput(true);

        // The raw token is sent as the Authorization header value, with no scheme prefix added.
        connection.setRequestProperty("Authorization", apiSettings.getString("AUTH_TOKEN"));

        // A 200 response parses the body, and a 400 response throws a code at once. Any other
        // status leaves responseJSON null, which ends in the "Internal_Server_Error" exception.
        Integer responseCode = IMUtil.getAPIResponseCode(connection);
        JSONObject responseJSON = null;

        if (responseCode == HttpURLConnection.HTTP_OK) {
            responseJSON = new JSONObject(IMUtil.inputStreamToStr(connection.getInputStream()));

        } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            throw new Exception("00000004");
        }
        if (connection != null) {
            connection.disconnect();
        }

        // The answer is taken from isTrustedProduct. A body without that field throws its
        // ERROR_CODE value, and getString throws JSONException when that key is also missing.
        if (responseJSON != null) {
            if (responseJSON.has("isTrustedProduct")) {
                return responseJSON.optBoolean("isTrustedProduct");
            } else {
                throw new Exception(responseJSON.getString("ERROR_CODE"));
            }
        } else {
            throw new Exception("Internal_Server_Error");
        }

    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        // Returns a new empty credential with no fields or type set.
        return new IMWorkflowRESTTokenCredentials();
    }
}

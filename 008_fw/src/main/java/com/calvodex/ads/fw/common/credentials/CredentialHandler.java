/*
 * Finds the handler object for a credential's type and passes credential create, update, read and
 * delete calls to it. Each handler is found by reflection. The handler class name stored with the
 * type is loaded, and its static getInstance(CredentialType) is invoked with that type, so every
 * handler class must declare that factory. The type can come from three sources: the type row of a
 * stored credential id, a type name string, or a JSON object with HANDLER_CLASS, CONFIG_TABLE_NAME
 * and AUTH_TYPE_NAME. Reading and deleting by id first resolve the handler from the id and then
 * hand the same id to it.
 */
package com.calvodex.ads.fw.common.credentials;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialHandler{
    private static final Logger LOGGER = Logger.getLogger(CredentialHandler.class.getName());
    public static BaseCredentialHandler getInstanceFromId(Long credentialId)
    {
        try
        {
            // Reads the type table with a criteria on the credentials table's id column, so the
            // result holds the type row of this one credential.
            DataObject dataObject = DBHandler.getPersistenceObject().get(TableNameConstants.ADSAuthCredentialTypes.TABLE, new Criteria(Column.getColumn(TableNameConstants.ADSAuthCredentials.TABLE, TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_ID), credentialId, QueryConstants.EQUAL));
            CredentialType type = new CredentialType(dataObject.getRow(TableNameConstants.ADSAuthCredentialTypes.TABLE));
            // The target is null because getInstance is static. A handler class without a public
            // static getInstance(CredentialType) fails here with NoSuchMethodException.
            return (BaseCredentialHandler) Class.forName(type.getHandlerClass()).getMethod("getInstance", CredentialType.class).invoke(null, type);  // NO I18N
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception occurred while getting credential handler instance",e);
            // Any failure is logged and rethrown unchecked with only its message, which is why
            // getCredential and deleteCredential can call this without handling it. Failures
            // include no type row, an unknown class or a missing factory.
            throw new RuntimeException(e.getMessage());
        }
    }

    public static BaseCredentialHandler getInstanceFromType(String credentialType) throws Exception {
        CredentialType type = new CredentialType(credentialType);
        // Unlike the lookup by id, reflection failures here reach the caller as checked
        // exceptions.
        return (BaseCredentialHandler) Class.forName(type.getHandlerClass()).getMethod("getInstance",CredentialType.class).invoke(null, type);
    }

    public static BaseCredentialHandler getInstanceFromCredentialObj(JSONObject credentialObject) throws Exception {
        // All three keys are required; getString throws JSONException if any is absent.
        CredentialType type= new CredentialType(credentialObject.getString("HANDLER_CLASS"), credentialObject.getString("CONFIG_TABLE_NAME"), credentialObject.getString("AUTH_TYPE_NAME"));
        return (BaseCredentialHandler) Class.forName(type.getHandlerClass()).getMethod("getInstance",CredentialType.class).invoke(null, type);
    }

    public static DataObject createNewCredentialEntry(BaseCredential credential, DataObject dataObject, boolean isNewCredential) throws Exception {
        // The credential picks its own handler from its type, or from its id when it has no type.
        // The flag is passed through unchanged.
        return credential.getCredentialHandlerInstance().createNewCredentialEntry(credential, dataObject, isNewCredential);
    }

    public static DataObject createNewCredentialEntry(BaseCredential credential) throws Exception {
        // Starts from an empty DataObject and always treats the credential as new.
        return createNewCredentialEntry(credential, DBHandler.getPersistenceObject().constructDataObject(), true);
    }

    public static void updateCredentialEntry(BaseCredential cred) throws Exception {
        cred.getCredentialHandlerInstance().updateCredentialEntry(cred);
    }

    public static BaseCredential getCustomCredentialFromObject(JSONObject reqJsonObject) throws JSONException {
        try{
            // Requests without an explicit type object fall back to the lookup by the TYPE name.
            if(!reqJsonObject.has("CREDENTIAL_TYPE_OBJECT")){
                return getCustomCredential(reqJsonObject);
            }

            // The credential fields may be nested under CREDENTIAL_JSON; otherwise the whole
            // request is read as the fields.
            JSONObject credentialJson=reqJsonObject.optJSONObject("CREDENTIAL_JSON");
            if(credentialJson==null)
            {
                credentialJson=reqJsonObject;
            }

            return getInstanceFromCredentialObj(reqJsonObject.getJSONObject("CREDENTIAL_TYPE_OBJECT")).getCustomCredential(credentialJson);
        }catch(Exception e){
            LOGGER.log(Level.INFO,"Exception occurred while getting credential handler instance",e);
            throw new RuntimeException(e.getMessage());
        }


    }

    public static BaseCredential getCustomCredential(JSONObject reqJsonObject) throws JSONException {
        try{
            // TYPE is required; a missing key ends in the RuntimeException below.
            String type= reqJsonObject.getString("TYPE");

            JSONObject credentialJson= reqJsonObject.optJSONObject("CREDENTIAL_JSON");
            if(credentialJson==null)
            {
                credentialJson=reqJsonObject;
            }

            return getInstanceFromType(type).getCustomCredential(credentialJson);
        }catch(Exception e){
            LOGGER.log(Level.INFO,"Exception occurred while getting credential handler instance",e);
            throw new RuntimeException(e.getMessage());
        }

    }

    public static BaseCredential getCredential(Long credentialId) throws Exception {
        return getInstanceFromId(credentialId).getCredential(credentialId);
    }

    public static boolean deleteCredential(Long credentialId){
        return getInstanceFromId(credentialId).deleteCredential(credentialId);
    }
}

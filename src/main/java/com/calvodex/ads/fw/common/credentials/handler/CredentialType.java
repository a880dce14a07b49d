/*
 * Describes one credential type by its type name, handler class name and config table name. The
 * values come either straight from the caller or from an ADSAuthCredentialTypes row looked up by
 * AUTH_TYPE_NAME or AUTH_TYPE_ID. A failed lookup is logged and rethrown as a RuntimeException
 * that carries only the message. The fields are package-private and read directly by
 * BaseCredentialHandler, and the JSONPropertyName annotations set the keys used when org.json
 * serialises the getters.
 */
package com.calvodex.ads.fw.common.credentials.handler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONPropertyName;

public class CredentialType {
    private static final Logger LOGGER = Logger.getLogger(CredentialType.class.getName());
    String type;
    String handlerClass;
    String configTableName;
    @JSONPropertyName("AUTH_TYPE_NAME")
    public String getType() {
        return type;
    }
    @JSONPropertyName("HANDLER_CLASS")
    public String getHandlerClass() {
        return handlerClass;
    }
    @JSONPropertyName("CONFIG_TABLE_NAME")
    public String getConfigTableName() {
        return configTableName;
    }
    /**
     * The argument order is handler class, table name, then type name, which differs from the
     * field order.
     */
    public CredentialType(String handlerClass, String credentialTabeName, String type){
        this.handlerClass = handlerClass;
        this.configTableName = credentialTabeName;
        this.type = type;
    }

    public CredentialType(String type){
        try {
            DataObject dataObject = DBUtil.getDataObject("ADSAuthCredentialTypes", "AUTH_TYPE_NAME", type);
                    loadDBDetails(dataObject.getRow("ADSAuthCredentialTypes"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting credential handler instance",e);
            throw new RuntimeException(e.getMessage());
        }
    }

    public CredentialType(Long credentialType){
        try {
            DataObject dataObject = DBUtil.getDataObject("ADSAuthCredentialTypes", "AUTH_TYPE_ID", credentialType);
            loadDBDetails(dataObject.getRow("ADSAuthCredentialTypes"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting credential handler instance",e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Uses a row the caller already holds, so no query runs here.
     */
    public CredentialType(Row credentialTypeRow) {
        loadDBDetails(credentialTypeRow);
    }

    private void loadDBDetails(Row credentialTypeRow) {
        this.handlerClass = (String) credentialTypeRow.get("HANDLER_CLASS");
        this.configTableName = (String) credentialTypeRow.get("CONFIG_TABLE_NAME");
        this.type = (String) credentialTypeRow.get("AUTH_TYPE_NAME");
    }
}

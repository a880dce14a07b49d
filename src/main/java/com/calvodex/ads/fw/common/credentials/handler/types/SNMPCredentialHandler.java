/*
 * Maps SNMP credentials between request JSON, SNMPCredentials objects and two tables: a parent
 * ADSAuthCredentials row and an ADSSNMPAuthCredentials row that shares its AUTH_CREDENTIAL_ID.
 * getQuery builds the join between the two tables, and both updateCredential and the id-based
 * getCredential narrow it to one id before reading. createNewCredentialEntry lets the base class
 * add the parent row, then adds the SNMP row keyed to it, and saves both when asked to.
 * getInstance hands out one shared handler.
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
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.types.SNMPCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SNMPCredentialHandler extends BaseCredentialHandler
{
    private static final Logger LOGGER = Logger.getLogger(SNMPCredentialHandler.class
        .getName());

    /**
     * Holds the handler returned by getInstance; it is set on the first call and never replaced.
     */
    private static SNMPCredentialHandler instance = null;

    public SNMPCredentialHandler(CredentialType credentialType)
    {
        super(credentialType);
    }

    /**
     * Synchronized so that concurrent first calls create only one handler. The credentialType of
     * the first call fixes the instance, and later calls return that same object whatever type
     * they pass.
     */
    public static synchronized SNMPCredentialHandler getInstance(CredentialType credentialType)
    {
        if (instance == null)
        {
            instance = new SNMPCredentialHandler(credentialType);
        }
        return instance;
    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException
    {
        return new SNMPCredentials();

    }

    /**
     * Builds a credential from request JSON without touching the database. Absent string keys
     * become null. For VERSION, PORT and SECURITY_LEVEL, optInt yields 0 when the key is missing
     * or not numeric, so a request without PORT gives port 0. The user name and transport protocol
     * pass through the base class getValue; the other strings are stored as received.
     */
    @Override
    public BaseCredential getCredential(JSONObject reqJsonObject)
            throws JSONException
    {
        SNMPCredentials cred = new SNMPCredentials();
        cred.setUserName(getValue(reqJsonObject.optString("USERNAME_OR_COMMUNITY", null)));
        cred.setSnmpVersion(reqJsonObject.optInt("VERSION"));
        cred.setPort(reqJsonObject.optInt("PORT"));
        cred.setTransportProtocol(getValue(reqJsonObject.optString("TRANSPORT_PROTOCOL", null)));
        cred.setEngineID(reqJsonObject.optString("ENGINE_ID",null));
        cred.setSecLevel(reqJsonObject.optInt("SECURITY_LEVEL"));
        cred.setAuthProtocol(reqJsonObject.optString("AUTH_PROTOCOL",null));
        cred.setAuthPhrase(reqJsonObject.optString("AUTH_PHRASE",null));
        cred.setPrivProtocol(reqJsonObject.optString("PRIV_PROTOCOL",null));
        cred.setPrivPhrase(reqJsonObject.optString("PRIV_PHRASE", null));
        return cred;
    }

    /**
     * Loads the parent and SNMP rows for the credential's id through the join, overwrites every
     * SNMP column from cred and marks the row updated in the returned DataObject for the caller to
     * persist. cred must be an SNMPCredentials and a matching SNMP row must exist, because
     * getFirstRow's result is used directly. The ADSAuthCredentials row is read but not changed
     * here.
     */
    @Override
    public DataObject updateCredential(BaseCredential cred) throws Exception {
        SelectQuery sQuery = getQuery();
        sQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials","AUTH_CREDENTIAL_ID"),cred.getAuthCredentialId(),0));
        DataObject dobj = DBHandler.getPersistenceObject().get(sQuery);
        Row row = dobj.getFirstRow("ADSSNMPAuthCredentials");
        row.set("USERNAME_OR_COMMUNITY",((SNMPCredentials)cred).getUserName());
        row.set("VERSION",((SNMPCredentials)cred).getSnmpVersion());
        row.set("PORT",((SNMPCredentials)cred).getPort());
        row.set("TRANSPORT_PROTOCOL",((SNMPCredentials)cred).getTransportProtocol());
        row.set("ENGINE_ID",((SNMPCredentials)cred).getEngineID());
        row.set("SECURITY_LEVEL",((SNMPCredentials)cred).getSecLevel());
        row.set("AUTH_PROTOCOL",((SNMPCredentials)cred).getAuthProtocol());
        row.set("AUTH_PHRASE",((SNMPCredentials)cred).getAuthPhrase());
        row.set("PRIV_PROTOCOL",((SNMPCredentials)cred).getPrivProtocol());
        row.set("PRIV_PHRASE",((SNMPCredentials)cred).getPrivhrase());
        dobj.updateRow(row);
        return dobj;
    }

    @Override
    public DataObject createNewCredentialEntry(BaseCredential credential, DataObject dobj, boolean flag) throws Exception
    {
        // The base class adds the ADSAuthCredentials row to dobj first, and its AUTH_CREDENTIAL_ID
        // is copied into the new SNMP row so the two stay linked.
        Row row = super.addAndGetBaseCredentialRow(credential,dobj);
        Row credRow = new Row("ADSSNMPAuthCredentials");
        credRow.set("AUTH_CREDENTIAL_ID",row.get("AUTH_CREDENTIAL_ID"));        
        credRow.set("USERNAME_OR_COMMUNITY",((SNMPCredentials)credential).getUserName());
        credRow.set("VERSION",((SNMPCredentials)credential).getSnmpVersion());
        credRow.set("PORT",((SNMPCredentials)credential).getPort());
        credRow.set("TRANSPORT_PROTOCOL",((SNMPCredentials)credential).getTransportProtocol());
        credRow.set("ENGINE_ID",((SNMPCredentials)credential).getEngineID());
        credRow.set("SECURITY_LEVEL",((SNMPCredentials)credential).getSecLevel());
        credRow.set("AUTH_PROTOCOL",((SNMPCredentials)credential).getAuthProtocol());
        credRow.set("AUTH_PHRASE",((SNMPCredentials)credential).getAuthPhrase());
        credRow.set("PRIV_PROTOCOL",((SNMPCredentials)credential).getPrivProtocol());
        credRow.set("PRIV_PHRASE",((SNMPCredentials)credential).getPrivhrase());
        dobj.addRow(credRow);
        
        // With flag true, both rows are written in one add and the id returned by the persistence
        // layer is copied back onto credential. With flag false, they stay unsaved in dobj for the
        // caller to extend or add.
        if(flag)
        {
            dobj = DBHandler.getPersistenceObject().add(dobj);
            credential.setAuthCredentialId((Long) dobj.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dobj;
    }

    /**
     * Appends the joined rows for credentialId to the caller's dobj and fills a new
     * SNMPCredentials from its ADSSNMPAuthCredentials row. getRow takes the first such row in
     * dobj, so dobj should hold no SNMP row for another id before the call.
     */
    @Override
    public BaseCredential getCredential(Long credentialId, DataObject dobj) throws Exception
    {
        SelectQuery selectQuery = this.getQuery();
        Criteria cri = new Criteria(Column.getColumn("ADSAuthCredentials","AUTH_CREDENTIAL_ID"),
                credentialId,0);
        selectQuery.setCriteria(cri);
        dobj.append(DBHandler.getPersistenceObject().get(selectQuery));
        SNMPCredentials cred = new SNMPCredentials();
        cred.setAuthCredentialId(credentialId);
        Row r = dobj.getRow("ADSSNMPAuthCredentials");
        cred.setPort((Integer)r.get("PORT"));
        cred.setTransportProtocol((String)r.get("TRANSPORT_PROTOCOL"));
        cred.setUserName((String)r.get("USERNAME_OR_COMMUNITY"));
        cred.setSnmpVersion((Integer)r.get("VERSION"));
        cred.setEngineID((String)r.get("ENGINE_ID"));
        cred.setSecLevel((Integer)r.get("SECURITY_LEVEL"));
        cred.setAuthProtocol((String)r.get("AUTH_PROTOCOL"));
        cred.setAuthPhrase((String)r.get("AUTH_PHRASE"));
        cred.setPrivProtocol((String)r.get("PRIV_PROTOCOL"));        
        cred.setPrivPhrase((String)r.get("PRIV_PHRASE"));
        
        // Taken from the handler rather than from the row, so the result carries this handler's
        // type.
        cred.setCredentialType(this.credentialType);
        return cred;
    }

    /**
     * Starts from ADSAuthCredentials, joins ADSSNMPAuthCredentials on AUTH_CREDENTIAL_ID and
     * selects every column of both tables; callers add the id criteria themselves.
     */
    @Override
    public SelectQuery getQuery()
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        Join bcJoin = new Join("ADSAuthCredentials","ADSSNMPAuthCredentials",
            new String[]{"AUTH_CREDENTIAL_ID"},new String[]{"AUTH_CREDENTIAL_ID"},2);
        selectQuery.addJoin(bcJoin);
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials","*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSSNMPAuthCredentials","*"));
        return selectQuery;
    }

    /**
     * Ignores the tableName arguments and always passes the SNMP table followed by
     * ADSAuthCredentials to the base delete.
     */
    @Override
    public boolean deleteCredential(Long authCredentialId,String... tableName)
    {
        return super.deleteCredential(authCredentialId,"ADSSNMPAuthCredentials","ADSAuthCredentials");
    }
}

/*
 * Checks Oracle database credentials by opening a thin-driver TCP connection and then closing it
 * again. authenticate first turns the details into the host field with getHostInfo and passes it
 * to openConnection, which keeps the data source and connection in fields; closeConnection then
 * closes both. A connection failure is turned into a formatted error, stored under eSTATUS in
 * status and thrown as OracleDBException. So authenticate either returns true or throws.
 */
package com.calvodex.ads.fw.iamapps.onpremise.oracle.ebs;

import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.iamapps.onpremise.oracle.db.OracleDBException;
import com.calvodex.ads.fw.util.ADSErrorHandler;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

import org.json.JSONObject;

public class OracleEBSAuthentication implements AuthenticationInterface {

    private static Logger logger = Logger.getLogger(OracleEBSAuthentication.class.getName());
    private JSONObject host = null;
    /**
     * Holds the error of the last failed connection under eSTATUS; nothing clears it between
     * calls.
     */
    private JSONObject status = new JSONObject();
    private OracleDataSource oracleDataSource;
    private OracleConnection oracleConnection;

    /**
     * Returns only when the connection opens. Each catch records an error in status and falls
     * through to the throw at the end, so the caller always sees OracleDBException on failure.
     */
    private void openConnection(JSONObject host) throws Exception {
        try {
            oracleDataSource = new OracleDataSource();
            oracleDataSource.setDriverType("thin");
            oracleDataSource.setNetworkProtocol("tcp");
            oracleDataSource.setDatabaseName((String) host.get("SCHEMA_NAME"));
            oracleDataSource.setServerName((String) host.get("HOST_NAME"));
            oracleDataSource.setPortNumber(Integer.parseInt((String) host.get("PORT_NO")));
            oracleDataSource.setUser((String) host.get("USER_NAME"));
            oracleDataSource.setPassword((String) host.get("PASSWORD"));
            oracleConnection = (OracleConnection) oracleDataSource.getConnection();
            return;
        } catch (IllegalArgumentException portOutOfRange) {
            portOutOfRange.printStackTrace();
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00017"));
        } catch (SQLException sqle) {
            // The error is chosen by matching known Oracle error codes in the message text; any
            // other SQLException gets the general connection error.
            if (sqle.getMessage().contains("ORA-01017")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
            } else if (sqle.getMessage().contains("ORA-12505")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00019"));
            } else {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00018"));
            }
            sqle.printStackTrace();
        } catch (Exception e) {
            logger.log(Level.INFO, "Problem while connecting Oracle domain. [" + e.getMessage() + "]");
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
            e.printStackTrace();
        }
        throw new OracleDBException((String) status.get("eSTATUS"));
    }

    /**
     * Errors while closing are printed and logged, not thrown, so authenticate still returns true
     * once the connection has opened.
     */
    private void closeConnection() throws Exception {
        try {
            oracleDataSource.close();
            oracleConnection.close();
            logger.log(Level.INFO, "Oracle connection closed.");

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Problem while closing Oracle domain. [" + e.getMessage() + "]");
        }
    }

    /**
     * When PARAMS is present, its entries are copied as strings and must supply SCHEMA_NAME and
     * PORT_NO for openConnection. Otherwise those two are taken from the top level of details. A
     * non-string value fails the cast and the exception propagates.
     */
    private JSONObject getHostInfo(JSONObject details) throws Exception {
        host = new JSONObject();
        host.put("HOST_NAME", (String) details.get("HOST_NAME"));
        host.put("USER_NAME", (String) details.get("USER_NAME"));
        host.put("PASSWORD", (String) details.get("PASSWORD"));
        if(details.has("PARAMS")) {
            JSONObject parameter = details.getJSONObject("PARAMS");
            Iterator it = parameter.keys();            
            while(it.hasNext()) {
                String pName = it.next().toString();
                host.put(pName,(String) parameter.get(pName));
            }
        }
        else {
            host.put("SCHEMA_NAME", (String) details.get("SCHEMA_NAME"));
            host.put("PORT_NO", (String) details.get("PORT_NO"));
        }
        return host;
    }

    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        // If openConnection throws, closeConnection is not reached and the exception goes straight
        // to the caller.
        openConnection(getHostInfo(details));
        closeConnection();
        return true;
    }
}

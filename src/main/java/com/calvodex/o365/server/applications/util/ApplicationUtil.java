/*
 * Maps an application name or config id to one shared handler per supported application, each
 * built lazily, and lists enabled integrated apps as client/server value pairs. It also turns
 * attribute names into data column names through a map loaded once from
 * O365MgmtOperationsVsParams, so only the first getDataColumnName call runs the query.
 */
package com.calvodex.o365.server.applications.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.applications.handler.ApplicationHandler;
import com.calvodex.o365.server.applications.handler.FreshServiceApplicationHandler;
import com.calvodex.o365.server.applications.handler.OracleApplicationHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationUtil {
    public static final String FRESHSERVICE = "FRESHSERVICE";
    public static final String ORACLE_DATABASE = "ORACLE_DATABASE";
    /**
     * Created on first request by getInstance; volatile so the unlocked null test sees a fully
     * built object.
     */
    private static volatile FreshServiceApplicationHandler freshServiceApplicationHandler;
    private static volatile OracleApplicationHandler oracleApplicationHandler;
    private static HashMap<String, String> attributeVsDataColumns = null;

    public static ApplicationHandler getInstance(Long appConfigId){
        // Reads the APP_NAME property of the given app config and passes it to
        // getInstance(String), so both overloads return the same handler for that app.
        String appName = (String) APFAppHandler.getAppPropertyFromAppConfig(appConfigId, "APP_NAME");
        return getInstance(appName);
    }

    /**
     * Only FRESHSERVICE and ORACLE_DATABASE yield a handler; any other name returns null, and a
     * null name throws because a switch on a String dereferences it.
     */
    public static ApplicationHandler getInstance(String appName){
        switch (appName) {
            case FRESHSERVICE:
                // The first check skips locking once the handler exists; the second, inside the
                // lock, stops two threads that both passed the first from each creating a handler.
                if (freshServiceApplicationHandler == null) {
                    synchronized (ApplicationUtil.class) {
                        if (freshServiceApplicationHandler == null) {
                            freshServiceApplicationHandler = new FreshServiceApplicationHandler();
                        }
                    }
                }
                return freshServiceApplicationHandler;
            case ORACLE_DATABASE:
                if (oracleApplicationHandler == null) {
                    synchronized (ApplicationUtil.class) {
                        if (oracleApplicationHandler == null) {
                            oracleApplicationHandler = new OracleApplicationHandler();
                        }
                    }
                }
                return oracleApplicationHandler;
        }
        return null;
    }

    public static JSONArray getIntegratedApps() throws DataAccessException {
        JSONArray integratedApps = new JSONArray();
        Criteria appCriteria = new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), true, 0);
        DataObject dObj = CommonUtil.getPersistenceLite().get("APFAppConfig", appCriteria);
        if (!dObj.isEmpty()) {
            Iterator<Row> appConfigRow = dObj.getRows("APFAppConfig");
            while (appConfigRow.hasNext()) {
                Row row = appConfigRow.next();
                // CLIENT_VALUE carries the config name and SERVER_VALUE its id, e.g. a config
                // named HR with id 3 becomes {CLIENT_VALUE: HR, SERVER_VALUE: 3}; with no matching
                // rows the array is empty.
                integratedApps.put(new JSONObject()
                        .put("CLIENT_VALUE", row.get("APP_CONFIG_NAME"))
                        .put("SERVER_VALUE", row.get("APP_CONFIG_ID")));
            }
        }
        return integratedApps;
    }

    public static HashMap<String, String> getAttributeVsDataColumns() throws Exception {
        if(attributeVsDataColumns == null){
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365MgmtOperationsVsParams"));
            List<Column> columns = new ArrayList<>();
            columns.add(Column.getColumn("O365MgmtOperationsVsParams", "CMDLET_PARAM_NAME"));
            columns.add(Column.getColumn("O365MgmtOperationsVsParams", "REST_API_PARAM_NAME"));
            columns.add(Column.getColumn("O365MgmtOperationsVsParams", "DATA_COLUMN_NAME"));
            columns.add(Column.getColumn("O365MgmtOperationsVsParams", "OPERATION_PARAM_ID"));
            query.addSelectColumns(columns);
            Criteria c = new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "CMDLET_PARAM_NAME"), null, 1);
            c = c.or(new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "REST_API_PARAM_NAME"), null, 1));
            c = c.and(new Criteria(Column.getColumn("O365MgmtOperationsVsParams", "DATA_COLUMN_NAME"), null, 1));
            query.setCriteria(c);
            DataObject obj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get(query);
            HashMap<String, String> map = new HashMap<>();

            if (!obj.isEmpty()) {
                Iterator<Row> rows = obj.getRows("O365MgmtOperationsVsParams");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    String cmdletParamName = (String) row.get("CMDLET_PARAM_NAME");
                    String restAPIParamName = (String) row.get("REST_API_PARAM_NAME");
                    String dataColumnName = (String) row.get("DATA_COLUMN_NAME");
                    // A row maps both its cmdlet name and its REST API name, when present, to the
                    // same data column; a name seen in several rows keeps the column of the last
                    // row read.
                    if (cmdletParamName != null) {
                        map.put(cmdletParamName, dataColumnName);
                    }
                    if (restAPIParamName != null) {
                        map.put(restAPIParamName, dataColumnName);
                    }
                }
            }
            attributeVsDataColumns = map;
        }
        return attributeVsDataColumns;
    }

    public static String getDataColumnName(String attributeName) throws Exception{
        HashMap<String, String> map = getAttributeVsDataColumns();
        // An exact key match is tried first; a key whose value is null returns null here rather
        // than the attribute name.
        if(map.containsKey(attributeName)){
            return map.get(attributeName);
        }
        else {
            // Falls back to a case-insensitive scan, e.g. displayname finds the key DisplayName;
            // if several keys differ only in case, HashMap iteration order decides which one is
            // used.
            for(String key : map.keySet()){
                if(key.equalsIgnoreCase(attributeName)){
                    return map.get(key);
                }
            }
        }
        // Unknown attributes pass through unchanged, so the input name itself is used as the
        // column name.
        return attributeName;
    }

}

/*
 * Reads and writes one ADSTechnicianCredentials row per user id, using the row's column names as
 * JSON keys in both directions. getTechnicianCredentials copies the non-null columns of the first
 * matching row into a JSONObject. setTechnicianCredentials inserts or updates a row from those
 * keys of a given JSONObject that match columns. Both methods log exceptions at INFO and swallow
 * them, so callers see null or no change rather than a thrown error.
 */
package com.calvodex.ads.fw.common.delegation;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TechnicianCredential {

    private static final String ADS_TECHNICIAN_CRED = "ADSTechnicianCredentials";
    private static Logger logger = Logger.getLogger("ADSLogger");

    public static JSONObject getTechnicianCredentials(Long userId) throws Exception {
        JSONObject techinician = null;
        try {
            Criteria cr  = new Criteria(Column.getColumn(ADS_TECHNICIAN_CRED, "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(ADS_TECHNICIAN_CRED, cr);
            // techinician stays null, not an empty object, when no row matches or the query fails.
            if(!dO.isEmpty()) {
                techinician = new JSONObject();
                Row row =  dO.getFirstRow(ADS_TECHNICIAN_CRED);
                List<String> columns = row.getColumns();
                for(String col : columns) {
                    // Null columns are left out, so a caller cannot expect every column key to be
                    // present.
                    if(row.get(col) != null) {
                        techinician.put(col, row.get(col));
                    }
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO, "Exception occured in TechnicianCredential.getTechnicianCredentials "+e.getMessage());
        }
         return techinician;
    }

    public static void setTechnicianCredentials(JSONObject credObject) throws Exception {
        try{
            Long userId = credObject.getLong(TechnicianConstants.USER_ID);
            Criteria cr  = new Criteria(Column.getColumn(ADS_TECHNICIAN_CRED, TechnicianConstants.USER_ID), userId, QueryConstants.EQUAL);
            DataObject dO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(ADS_TECHNICIAN_CRED, cr);
            // A new Row is made only when none exists. Otherwise the fetched row is edited, so
            // columns absent from credObject keep their stored values.
            Row row =  dO.isEmpty() ? new Row(ADS_TECHNICIAN_CRED) : dO.getRow(ADS_TECHNICIAN_CRED);
            List<String> columns = row.getColumns();
            for(String col : columns) {
                if(credObject.has(col)) {
                    // Each value is read as a string with optString and passed to
                    // MetaDataUtil.convert together with the column's type.
                    row.set(col, MetaDataUtil.convert(credObject.optString(col,null), row.getColumnType(col)));
                }
            }
            // A fresh row is added and a fetched row is updated; update then persists the
            // DataObject in either case.
            if(dO.isEmpty()) {
                dO.addRow(row);
            }
            else {
                dO.updateRow(row);
            }
            ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(dO);
        }catch (Exception e){
            logger.log(Level.INFO, "Exception occured in TechnicianCredential.setTechnicianCredentials"+e.getMessage());

        }
    }
}

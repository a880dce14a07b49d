/*
 * Stores export passwords in the ADSExportPasswords table, with every read, write and delete
 * filtered by USER_ID through a persistence handle from DBHandler. getPassword reads the password
 * back, createOrUpdatePassword inserts or replaces it, and deletePassword removes it.
 */
package com.calvodex.ads.fw.common.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;

public class DefaultExportPasswordImpl implements ExportPasswordAdapter {

    @Override
    public String getPassword(long userId) throws Exception {
        Persistence persistence = DBHandler.getPersistenceObject();
        Criteria criteria = new Criteria(Column.getColumn("ADSExportPasswords", "USER_ID"), userId, 0);
        DataObject dataObject = persistence.get("ADSExportPasswords", criteria);
        // An empty result returns null, which ExportData.init keeps as no password, so that user's
        // exports are not protected when this class is the configured adapter.
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("ADSExportPasswords");
            return (String) row.get("PASSWORD");
        }
        return null;
    }

    @Override
    public void createOrUpdatePassword(long userId, String password) throws Exception {
        Persistence persistence = DBHandler.getPersistenceObject();
        Criteria criteria = new Criteria(Column.getColumn("ADSExportPasswords", "USER_ID"), userId, 0);
        DataObject dataObject = persistence.get("ADSExportPasswords", criteria);
        // getRow yields null when no row matched, which selects the insert branch; otherwise the
        // existing row's password is overwritten in place.
        Row row = dataObject.getRow("ADSExportPasswords");
        if (row == null) {
            row = new Row("ADSExportPasswords");
            row.set("USER_ID", userId);
            row.set("PASSWORD", password);
            dataObject.addRow(row);
        } else {
            row.set("PASSWORD", password);
            dataObject.updateRow(row);
        }
        // Nothing is written until update persists the added or changed row.
        persistence.update(dataObject);
    }

    @Override
    public void deletePassword(long userId) throws Exception {
        Persistence persistence = DBHandler.getPersistenceObject();
        // Deletes directly by criteria without reading first; a user with no stored password
        // causes no row change.
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("ADSExportPasswords");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSExportPasswords", "USER_ID"), userId, 0));
        persistence.delete(deleteQuery);
    }
}

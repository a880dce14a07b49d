/*
 * Declares the database-specific hooks the sync dump needs: a unique id built from a transaction
 * detail and clone-key attributes, unwrapping a connection to its driver connection (the
 * PostgreSQL generator casts the result to BaseConnection for COPY), and creating or dropping
 * tables.
 */
package com.calvodex.ads.fw.common.adsync.handler;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.json.JSONObject;

public interface ADSyncDBDumpInterface {

  String getUniqueId(JSONObject txnDetail, Properties cloneKeyAttrMap) throws Exception;
  Connection getBaseConnection(Connection connection) throws Exception;
  void createTableIfPossible(String tableName , TableDefinition tblDef, String defaultDB) throws  SQLException, DataAccessException;
  void dropTableIfPossible(String tableName) throws SQLException, DataAccessException;

}

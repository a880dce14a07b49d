/*
 * Builds PostgreSQL-specific SQL text and runs PostgreSQL bulk COPY operations over JDBC. One
 * static connection from MetaTableHandler is shared by every instance: constructing an instance
 * replaces it, and validateAndReInit replaces it when it is closed or fails a validity check.
 * loadDataQuery (through copyData) and backupTable stream file data through CopyManager on that
 * shared connection, while restoreTable uses the caller's connection. alterTable,
 * getForeignRefTable and alterColumnToAutoIncrement borrow a connection from RelationalAPI and
 * close it when done. getRenameConstraintQuery, deleteFromBaseTable and deleteDuplicateRowsOfGuid
 * only return SQL text for the caller to run.
 */
package com.adventnet.sym.adsm.common.server.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;

public class PostGreSQLQueryGenerator extends BaseQueryGenerator {

    private static Logger logger = Logger.getLogger(PostGreSQLQueryGenerator.class.getName());

    /**
     * Static, so every instance reads and writes the same connection, and each new instance
     * overwrites it with a fresh one from MetaTableHandler.
     */
    private static Connection baseConnection = null ;

    public PostGreSQLQueryGenerator(){
    	baseConnection = MetaTableHandler.getConnection();
    }
    
    /**
     * Three outcomes: a closed connection is replaced; an open one that passes isValid within 2
     * seconds is kept; an open but invalid one is closed and then replaced. If baseConnection is
     * null, isClosed throws, and the catch block obtains a new connection.
     */
    public void validateAndReInit(){
    	try{
    		if( baseConnection.isClosed() ){
    			logger.log(Level.FINEST, "validateAndReInit - Connection already closed");
    			baseConnection = MetaTableHandler.getConnection();
    		}else{
    			if( baseConnection.isValid(2) ){
    				logger.log(Level.FINEST, "validateAndReInit - Valid Connection");
    			}else{
    	    		logger.log(Level.FINEST, "validateAndReInit - InValid Connection");
    				if(baseConnection != null ){
    					baseConnection.close();
    				}
    				baseConnection = MetaTableHandler.getConnection();
    			}
    		}
    	}catch(Exception exp){
    		// Stack traces are printed only when the configured log level is DEBUG; otherwise the
    		// failure leaves no output.
    		if(ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG")){
    			exp.printStackTrace();
    		}
    		// Best-effort close before reacquiring, so the failed connection is not left open;
    		// errors from close are swallowed the same way.
    		try{
				if(baseConnection != null ){
					baseConnection.close();
				}    			
    		}catch(Exception e){
    			if(ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG")){
        			e.printStackTrace();
        		}
    		}
    		baseConnection = MetaTableHandler.getConnection();
		}
    }
    
    @Override
    public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar) {
        // On an HA-enabled server that is not the master, the path is rewritten into a UNC-style
        // path. Forward slashes become backslashes, and the parent of the working directory is
        // replaced by \\<public IP>\<product name without spaces>. For example, with parent
        // C:\App, C:/App/data/x.csv becomes \\<ip>\<name>\data\x.csv. A failure only prints a
        // trace and leaves the path as far as it got.
        if(HAHandler.isHAEnabled() && !HAHandler.isMasterServer()){
            try {
                String path = new File(new File("").getAbsolutePath()).getParent();

                filePath = filePath.replace("/","\\");
                 filePath = filePath.replace(path,"\\\\"+HAHandler.getPublicIp(CommonUtil.getProductName())+"\\"+(CommonUtil.getProductName().replace(" ","")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StringBuilder loadDataBuffer = new StringBuilder();
        loadDataBuffer.append("COPY ");
        loadDataBuffer.append(targetTableName);
        if (columnOrder != null) {
            loadDataBuffer.append(" ("+columnOrder+")" );
        }
        // Rows are streamed over the connection (FROM STDIN), so the file only has to be readable
        // by this JVM, not by the database server.
        loadDataBuffer.append(" FROM STDIN ");

        // Without a field terminator, COPY's default text format applies and no ESCAPE or NULL
        // options are added. lineTerminator and encloseChar are never used. Example with
        // fieldTerminator "," and no escapeChar: COPY t (a,b) FROM STDIN DELIMITER ',' CSV ESCAPE
        // '\' NULL '\N'.
        if (fieldTerminator != null) {
            loadDataBuffer.append("DELIMITER '");
            loadDataBuffer.append(fieldTerminator);
            loadDataBuffer.append("'");
            loadDataBuffer.append(" CSV");
            if (escapeChar != null) {

                loadDataBuffer.append(" ESCAPE ");
                loadDataBuffer.append("'");
                loadDataBuffer.append(escapeChar);
                loadDataBuffer.append("'");
            } else {
            	loadDataBuffer.append(" ESCAPE ");                
                loadDataBuffer.append("'\\'");
            }
            loadDataBuffer.append(" NULL '\\N' ");
        }
        // The copy runs here, before the statement text is returned, so callers get both the
        // loaded data and the SQL. copyData throws a RuntimeException on failure, so nothing is
        // returned then.
        copyData(loadDataBuffer.toString(),filePath);

        return loadDataBuffer.toString();
    }

    @Override
    public void alterTable(String oldName, String newName) {
    	Connection conn = null;
        Statement stmt = null;
        PreparedStatement idxStmt = null;
        ResultSet rs = null;
        try{
        	conn = RelationalAPI.getInstance().getConnection();
        	stmt = conn.createStatement();
            
            // Index names come from the pg_class/pg_index catalogs, matched against oldName with
            // ilike, so the match ignores case.
            List<String> idxList = new ArrayList<>();
            System.out.println("As report result table "+newName+" crossed the maximum no of rows. Going to rename the table and update the index");
            idxStmt = conn.prepareStatement("select t.relname as table_name, i.relname as indexName from pg_class t, pg_class i, pg_index ix where t.oid = ix.indrelid and i.oid = ix.indexrelid and t.relname ilike ? order by t.relname, i.relname");
            idxStmt.setString(1, oldName);
            rs = idxStmt.executeQuery();
            while(rs.next()){
            	idxList.add(rs.getString("indexName"));
            }
            
            Iterator<String> iterator = idxList.iterator(); 
            while (iterator.hasNext()) {
            	String indexName = iterator.next();
            	// Each index keeps its suffix from the last underscore onward and gets newName as
            	// its prefix. For example, report_1_pk with newName report_1_old becomes
            	// report_1_old_pk. An index name with no underscore makes substring(-1) throw,
            	// which ends the loop in the catch block.
            	String indName = newName.concat(indexName.substring(indexName.lastIndexOf("_")));
            	stmt.executeUpdate("alter index "+indexName+" rename to "+indName);
            }
            // The table itself is renamed last, after all of its indexes.
            stmt.executeUpdate("alter table "+oldName+" rename to "+newName);
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	try {
				if(rs!=null){
					rs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        	try {
				if(idxStmt!=null){
					idxStmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        	DBUtil.closeStmtAndConnection(stmt, conn);
        }
    }

    @Override
    public String getForeignRefTable(String constraintName) {
    	Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String foreignTableName = null;
        try{
        	conn = RelationalAPI.getInstance().getConnection();
        	stmt = conn.prepareStatement(""
            		+ "SELECT tc.table_schema, tc.constraint_name, tc.table_name, kcu.column_name,"
            		+ " ccu.table_schema AS foreign_table_schema,"
            		+ " ccu.table_name AS foreign_table_name,"
            		+ " ccu.column_name AS foreign_column_name "
            		+ "FROM information_schema.table_constraints AS tc "
            		+ "JOIN information_schema.key_column_usage AS kcu"
            		+ " ON tc.constraint_name = kcu.constraint_name"
            		+ " JOIN information_schema.constraint_column_usage AS ccu"
            		+ " ON ccu.constraint_name = tc.constraint_name"
            		+ " WHERE constraint_type = 'FOREIGN KEY' AND tc.constraint_name= ?;");
            stmt.setString(1, constraintName);
            rs = stmt.executeQuery();
            // A multi-column constraint yields several rows, and the last row read decides the
            // result. With no match or on error, the method returns null.
            while(rs.next()){
            	foreignTableName = rs.getString("foreign_table_name");
            }
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	try {
				if(rs!=null){
					rs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        	DBUtil.closeStmtAndConnection(stmt, conn);
        }
		return foreignTableName;
    }

    @Override
	public void alterColumnToAutoIncrement(String tableName, String columnName) {
		Connection connection = null;
		Statement statement = null;
		try{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
	        connection = relationalAPI.getConnection();
	        statement = connection.createStatement();
	        
	        // The sequence is named <table>_seq. CREATE SEQUENCE fails if it already exists, which
	        // jumps to the catch block and skips setting the default.
	        String seq = tableName + "_seq";

	        String seqQuery = "CREATE SEQUENCE " + seq;
			statement.executeUpdate(seqQuery);
			// setval with is_called false makes the next NEXTVAL return exactly the given value:
			// MAX+1, or 1 for an empty table. For example, a current max of 41 makes the next
			// value 42.
			statement.executeQuery("SELECT setval('" + seq + "', COALESCE((SELECT MAX(" + columnName + ") FROM " + tableName + "), 0) + 1, false)");
		
			// Only sets the column default; existing rows keep their values and the sequence
			// starts after the highest value already present.
			String alterQuery = "ALTER TABLE "+tableName+" ALTER COLUMN "+columnName+" " +	"SET DEFAULT NEXTVAL('"+seq+"')";
	        
	        statement.executeUpdate(alterQuery);
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			DBUtil.closeStmtAndConnection(statement, connection);
		}
	}

	@Override
	public void cleanUpObjectGenerationDetails(String tableName, String idColumn, Long diffTime, String columnName) {
		// Deletes matching rows in rounds. The select, ranged to 20 ids, only probes whether any
		// matching row remains, and each delete removes at most 20 rows via setLimit. The loop
		// stops when the probe is empty, and flag counts the delete rounds. For example, 45
		// matching rows take 3 rounds.
		try {
			// comparator 7: rows whose column value is less than diffTime
			Criteria crit = new Criteria(Column.getColumn(tableName, columnName), diffTime, 7);
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable(tableName));
			selQuery.setCriteria(crit);
			selQuery.addSelectColumn(Column.getColumn(tableName, idColumn));
			Range range = new Range(1, 20);
			selQuery.setRange(range);
			DataObject dObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(selQuery);
			
			DeleteQuery delQuery = new DeleteQueryImpl(tableName);
			delQuery.setCriteria(crit);
			delQuery.setLimit(20);
			int flag = 0;
			while(!dObj.isEmpty()){
				com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().delete(delQuery);
				flag++;
				dObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(selQuery);
			}
			System.out.println("Deletion completed with "+flag+" iterations....");
		} catch (Exception ex) {
			System.out.println("Exception occurred while deleting object generation details ");
			ex.printStackTrace();
		}
	}

	@Override
	public String getRenameConstraintQuery(String tableName, String oldColumnName, String newColumnName) {
		// Relies on constraints named <table>_<column>_c. For example, table t renaming column a
		// to b gives ALTER TABLE t RENAME CONSTRAINT t_a_c TO t_b_c.
		String sql = "ALTER TABLE " + tableName + " RENAME CONSTRAINT " + tableName + "_" + oldColumnName + "_c" + " TO "
				+ tableName + "_" + newColumnName + "_c";
		return sql;
	}
	
	@Override
	public String deleteFromBaseTable(String targetTableName, String tempTableName, String criteriaField, String joinReferenceColumn) {
		// Uses PostgreSQL's DELETE ... USING join: target rows whose joinReferenceColumn value
		// appears in the temp table are removed. When criteriaField is given, it narrows the
		// delete and is appended as raw SQL inside parentheses.
		String query = "DELETE FROM " + targetTableName + " USING " + tempTableName + " WHERE " + targetTableName + "." + joinReferenceColumn + " = " + tempTableName + "." + joinReferenceColumn;
		if (criteriaField != null) {
			query = query + " AND (" + criteriaField + ")";
		}
		return query;
	}

	@Override
	public String deleteDuplicateRowsOfGuid(String tableName, String groupByColumn, String onColumn) {
		// For each groupByColumn value, only the row with the largest onColumn survives. For
		// example, rows (id 3, g A) and (id 7, g A) lead to id 3 being deleted.
		String query = "DELETE from " + tableName + " AS t1 USING (";
		query = query + "SELECT max(" + onColumn + ") AS MAX_ID, " + groupByColumn + " FROM " + tableName + " GROUP BY " + groupByColumn;
		query = query + ") as t2 WHERE t1." + onColumn + "!=t2.MAX_ID AND t1." + groupByColumn + "=t2." + groupByColumn;
		return query;
	}

	@Override
	public void backupTable(String table, String backupDir) throws Exception {
		CopyManager copyManager = null;
		FileWriter fw = null;
		try {
			System.out.println("Backup Directory:" + backupDir);
			File file = new File(backupDir);
			// mkdirs also creates any missing parent directories; its return value is ignored.
			if (!file.exists() && !file.isDirectory()) {
				file.mkdirs();
			}

			// Writes <backupDir>/<table>.txt in COPY's default text format with \N for NULL, which
			// is the format restoreTable's plain COPY FROM STDIN reads back.
			String fileName = backupDir + File.separator + table + ".txt";
			fw = new FileWriter(fileName);

			StringBuilder sb = new StringBuilder();
			sb.append("COPY ").append(table);
			sb.append(" TO STDOUT WITH NULL '\\N' ");
			// Uses the shared static connection, unwrapped to the physical PostgreSQL connection
			// that CopyManager needs.
			copyManager = new CopyManager(MetaTableHandler.getPhysicalConnection(baseConnection));
			System.out.println("Query to write data into file " + sb.toString());
			copyManager.copyOut(sb.toString(), fw);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is rethrown after printing, unlike restoreTable, which only prints it.
			throw e;
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void restoreTable(String table, String fileName, Connection con) {
		BufferedReader freader = null;
		try {
			freader = new BufferedReader(new FileReader(new File(fileName)));
			// Uses the caller's connection, which this method does not close. Errors are printed
			// and not propagated, so the caller cannot tell whether the restore succeeded.
			CopyManager copyManager = new CopyManager(MetaTableHandler.getPhysicalConnection(con));
			long rowCount = copyManager.copyIn("COPY " + table + " FROM STDIN;", freader);
			System.out.println("Copying to the table " + table + " from file " + fileName + " - " + rowCount + " rows copied !");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (freader != null) {
				try {
					freader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}

    public void copyData(String query, String filePath) {

		BufferedReader freader = null;
		try {
			// The lock is per instance, so copies through one generator run one at a time on the
			// shared connection.
			synchronized(this) {
				freader = new BufferedReader(new FileReader(new File(filePath)));
				CopyManager copyManager = new CopyManager(MetaTableHandler.getPhysicalConnection(baseConnection));
				copyManager.copyIn(query, freader);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapping in RuntimeException lets the failure reach loadDataQuery's caller, since
			// the overridden signature declares no checked exception.
			throw new RuntimeException(e);
		} finally {
			if (freader != null) {
				try {
					freader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}

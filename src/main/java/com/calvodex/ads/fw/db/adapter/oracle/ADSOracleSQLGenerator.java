package com.calvodex.ads.fw.db.adapter.oracle;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSOracleSQLGenerator extends Ansi92SQLGenerator
{
	
	private static final Logger LOGGER = Logger.getLogger(ADSOracleSQLGenerator.class.getName());
	
	/**
     * Returns the SQL String with given range
     * @param sql the SQL String
     * @param range the Range object
     * @return modified SQL
     * @throws QueryConstructionException
     */
    public String formSelectSQLWithRange(String sql, Range range) throws QueryConstructionException
    {
        if (sql == null)
        {
            throw new QueryConstructionException("Incoming SQL String is null");
        }

        if (range == null)
        {
            throw new QueryConstructionException("Incoming Range Object is null");
        }
        int startIndex = range.getStartIndex();
        int numOfRows = range.getNumberOfObjects();
        StringBuilder buff = new StringBuilder();
        // Start 1 with zero rows means "no range", so the SQL is returned unwrapped; any other
        // zero-row range still gets the start filter below.
        if (startIndex == 1 && numOfRows == 0)
        {
            return sql;
        }
        // ROWNUM is taken in an outer select over the wrapped query so that numbering follows the
        // inner query's ORDER BY.
        buff.append("SELECT * FROM ");
        buff.append("(SELECT RANGE_QRY.*,");
        buff.append(" ROWNUM r FROM ");
        buff.append("(");
        buff.append(sql);
        buff.append(") RANGE_QRY ");
        if (numOfRows > 0)
        {
            // Rows are kept while ROWNUM is below startIndex + numOfRows, so start 11 with 10 rows
            // keeps ROWNUM 1..20 and the outer filter leaves 11..20.
            buff.append("WHERE ROWNUM < " + (startIndex + numOfRows));
        }
        // The inner row number is exposed as column r, so every wrapped result carries one extra
        // column named r.
        buff.append(") WHERE r >= " + startIndex);
        return buff.toString();

    }
    
    /**
     * getAliasedColumn
     *
     * @param selectQuery
     * @param column
     * @param buffer
     */
    protected void getAliasedColumn(SelectQuery selectQuery, Column column, StringBuilder buffer)
    {
        String columnAlias = column.getColumnAlias();
        String columnName = column.getColumnName();
        
        // An explicit alias is quoted as given when it differs from the column name, or whenever a
        // function is applied and an alias exists.
        if ( (columnAlias != null && columnName != null && !columnName.equals(columnAlias)) || (column.getFunction() != 0 && columnAlias != null))
        {
            buffer.append(" AS ");
            buffer.append("" + '\"');
            buffer.append(columnAlias);
            buffer.append("" + '\"');
        }
        else // No dot/ColumnAlias
        {
            String tableAlias = column.getTableAlias();
            if(selectQuery != null && tableAlias != null)
            {
            	List tableList = selectQuery.getTableList();
                // A table alias is resolved to its real table name, because the metadata lookup
                // below works on table names.
                tableAlias = getTableNameByAlias(tableList, tableAlias);
            }
            
            Object tableID = null;
            Object columnID = null;
            try
            {
            	TableDefinition tDef = MetaDataUtil.getTableDefinitionByName(tableAlias);
            	tableID = tDef.getTableID();
            	ColumnDefinition cDef = tDef.getColumnDefinitionByName(column.getColumnName());
            	columnID = cDef.getColumnID();
            }
            catch(Exception e)
            {
            	// A missing table or column definition is only logged; the column is then left
            	// without an alias.
            	LOGGER.log(Level.SEVERE, "Either ColumnID or TableID Not Present For {0} {1}", new String[]{column.getColumnName(),tableAlias});
            }
            
            if(tableID == null || columnID == null)
			{
            	return;
			}
            
            // With no usable alias, the column is aliased as "tableID:columnID", taken from the
            // metadata.
            columnAlias = tableID+":"+columnID;
            
            buffer.append(" AS ");
            buffer.append("" + '\"');
            buffer.append(columnAlias);
            buffer.append("" + '\"');
        }
    }
    
    /**
     * Returns the name of the first table whose alias matches, or the alias itself when none
     * matches.
     */
    private String getTableNameByAlias(List tableList, String tableAlias)
    {
    	for( int i=0; i< tableList.size(); i++)
    	{
    		Table table = (Table) tableList.get(i);
    		// Every table in the list must have a non-null alias, or this comparison throws.
    		if(table.getTableAlias().equals(tableAlias))
    		{
    			return table.getTableName();
    		}
    	}
    	return tableAlias;
    }
    
    //Drop Table Cascade Constraints is an Oracle 
    protected String getCascadeString()
    {
        return "CASCADE CONSTRAINTS";// No I18N
    }
    
    /**
     * Lock SQL generation for a list of tables is not supported.
     *
     * @param tableList the list of table names to be locked
     * @return never returns normally
     * @exception UnsupportedOperationException always
     * @throws QueryConstructionException
     */
    public String getSQLForLock(List tableList) throws QueryConstructionException
    {
        throw new UnsupportedOperationException("OracleSQLGenerator: Lock SQL generation not supported for multiple tables");
    }

    /**
     * Method to return the SQL string, for locking the specified table, to the outside world.
     * Overrides the method in the super class.
     *
     * @param tableName the name of the table to be locked
     *
     * @return The SQL for locking the specified table
     * 
     * @throws QueryConstructionException
     * @see com.adventnet.db.adapter.Ansi92SQLGenerator#getSQLForLock(java.lang.String)
     */
    public String getSQLForLock(String tableName) throws QueryConstructionException
    {
        // A single table is locked in SHARE MODE, which lets other sessions read it but blocks
        // their changes until the transaction ends.
        return "LOCK TABLE " + tableName + " IN SHARE MODE";
    }
    
	/**
	 * getDBDataType
	 * Maps the column data type to the Oracle data type
	 * 
	 * @param colDef
	 * @return
	 * @throws QueryConstructionException
	 */
	@Override
	public String getDBDataType(ColumnDefinition colDef) throws QueryConstructionException
	{
		//@formatter:off
		//	datatype	MaxLength 	support
			//	CHAR	 		 	0-255					--->VARCHAR 	handled
			//	SCHAR      		0-255					--->VARCHAR 	handled
			//	NCHAR	 		 	0-255					--->NVARCHAR2	handled
			//	BOOLEAN 		 						--->CHAR(1) 	handled
			
			//	BIGINT     		   					--->NUMBER		handled
			//	INTEGER		   					--->NUMBER		handled
			//	TINYINT		   					--->NUMBER		handled
			//	DECIMAL		 		   				--->NUMBER		handled
			//	DOUBLE		 	   					--->DOUBLE PRECISION	handled
			
			//	DATETIME		   					--->TIMESTAMP	handled
			//	TIMESTAMP		   					--->TIMESTAMP	handled
			//	TIME			   					--->TIMESTAMP	handled
			
			//	all other types are left to the super class
		//@formatter:on
		
		String dataType = colDef.getDataType();
		int maxLength = colDef.getMaxLength();
		int precision = colDef.getPrecision();
		boolean keyOrUnique = colDef.isKey() || colDef.isUnique();
		
		String dataTypeStr = null;
		
		if (dataType.equals("CHAR") || dataType.equals("SCHAR") || dataType.equals("NCHAR"))
		{
			// An unset length becomes 50. A negative length, or one above 255, becomes 4000; for
			// example 300 gives VARCHAR(4000).
			if (maxLength == 0)
			{
				maxLength = 50;
			}
			else if (maxLength > 255 || maxLength < 0)
			{
				maxLength = 4000;
			}
			
			if (dataType.equals("NCHAR"))
			{
				dataTypeStr = "NVARCHAR2(" + maxLength + ")";
			}
			else
			{
				dataTypeStr = "VARCHAR(" + maxLength + ")";
			}
		}
		else if (dataType.equals("BOOLEAN"))
		{
			// BOOLEAN is stored as a single character; getDefaultValue writes its defaults as '1'
			// or '0'.
			dataTypeStr = "CHAR(1)";
		}
		else if (dataType.equals("BIGINT"))
		{
			// An unset length, or one above 19, is capped at 19 digits, which is enough for any
			// 64-bit long.
			if (maxLength == 0 || maxLength > 19)
			{
				maxLength = 19;
			}
			
			dataTypeStr = "NUMBER(" + maxLength + ")";
		}
		else if (dataType.equals("INTEGER"))
		{
			// INTEGER is capped the same way at 10 digits, which is enough for any 32-bit int.
			if (maxLength == 0 || maxLength > 10)
			{
				maxLength = 10;
			}
			
			dataTypeStr = "NUMBER(" + maxLength + ")";
		}
		else if (dataType.equals("TINYINT"))
		{
			// TINYINT only gets a default of 4 digits; a length set above that is kept as it is.
			if (maxLength == 0)
			{
				maxLength = 4;
			}
			dataTypeStr = "NUMBER(" + maxLength + ")";
		}
		else if (dataType.equals("DOUBLE"))
		{
			dataTypeStr = "DOUBLE PRECISION";
		}
		else if (dataType.equals("DECIMAL"))
		{
			// When unset, DECIMAL becomes NUMBER(16, 4).
			maxLength = maxLength == 0 ? 16 : maxLength;
			precision = precision == 0 ? 4 : precision;
			dataTypeStr = "NUMBER(" + maxLength + ", " + precision + ")";
		}
		else if (dataType.equals("DATETIME") || dataType.equals("TIMESTAMP") || dataType.equals("TIME"))
		{
			dataTypeStr = "TIMESTAMP";
		}
		else
		{
			dataTypeStr = super.getDBDataType(colDef);
		}
		return dataTypeStr;
	}
	
	protected String getDefaultValue(String dataType, Object defVal)
	{
		
		String retVal = "";
		
		// A type that is neither in this list nor BOOLEAN gets an empty default string.
		if (dataType.equals("INTEGER") || dataType.equals("BIGINT") || dataType.equals("CHAR") || dataType.equals("SCHAR") || dataType.equals("NCHAR") || dataType.equals("DATE") || dataType.equals("DATETIME")
				|| dataType.equals("TIMESTAMP") || dataType.equals("TIME") || dataType.equals("FLOAT") || dataType.equals("DOUBLE") || dataType.equals("TINYINT") || dataType.equals("DECIMAL"))
		{
			if (dataType.equals("DATE"))
			{
				defVal = getDateString(Types.DATE, defVal);
			}
			
			if (dataType.equals("DATETIME") || dataType.equals("TIMESTAMP") || dataType.equals("TIME"))
			{
				defVal = getDateString(Types.TIMESTAMP, defVal);
			}
			
			// Every listed type, numbers included, gets its default wrapped in single quotes.
			retVal = "'" + String.valueOf(defVal) + "'";
		}
		else if (dataType.equals("BOOLEAN"))
		{
			// Only the exact string "true" maps to '1'; any other value, null included, maps to
			// '0'.
			if (String.valueOf(defVal).equals("true"))
			{
				retVal = ("'1'");
			}
			else
			{
				retVal = ("'0'");
			}
		}
		return retVal;
	}
    
    /**
	 * Override Ansi92SQLGenerator method. No Support for AlterTable
	 *
	 * @param alterTableQuery
	 */
    public String getSQLForAlterTable(AlterTableQuery alterTableQuery) throws QueryConstructionException
    {
    	throw new QueryConstructionException( "AlterTable not imlemented for Oracle database ::");// No I18N
    }
    
  /** Alter operations are not supported for Oracle; no SQL is appended to the buffer
 * @throws QueryConstructionException */
  protected void appendStringForAlterOperation(AlterOperation ao, StringBuilder buffer) throws QueryConstructionException
  {
    ao.getTableName();
    ao.getOperationType();
    ao.getAlterObject();
    new ColumnDefinition();
  }
  
  /**
   * Returns the column name in Db specific format.
   * @param   columnName  Column name
   * @return Returns the modified column name.
   */
  public String getDBSpecificColumnName( String columnName )
  {
  	if ( columnName.equals( "*" ) )
  	{
  		return columnName;
  	}
  	return columnName;
  }
  
  /**
   * Returns the table name in Db specific format.
   * @param   tableName  Table name
   * @return Returns the modified table name.
   */
  public String getDBSpecificTableName( String tableName )
  {
  	return tableName;
  }
  
  /**
   * Returns given constraint name after checking its length is greater than 30 or not.
   * If greater, Throws an exception, It's a IllegalArgumentException.
   * @param   constraintName  Constraint name.
   * @return Returns the given constraint name after checking its length is greater than 30 or not.
   * If greater, Throws an exception, It's a IllegalArgumentException.
   */
  protected String getConstraintName(String constraintName)
  {
  	// Names longer than 30 characters are rejected here rather than left to fail when the DDL
  	// runs.
  	if ( constraintName.length() > 30 )
  	{
  		throw new IllegalArgumentException("The constraint name in Oracle DB should not be more than 30 characters.");
  	}
  	return constraintName;
  }
  
	protected String getDateString(int type, Object value)
	{
		if(type == Types.DATE && value != null && value instanceof Date)
		{
			// These date patterns follow the default locale, so month names and the AM/PM marker
			// depend on it.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
			return sdf.format((Date)value);
		}
		else if(type == Types.TIME && value != null && value instanceof Date)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
			return sdf.format((Date)value);
		}
		else if(type == Types.TIMESTAMP && value != null && value instanceof Date)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss.SSS a");
			return sdf.format((Date)value);
		}
		// A value that is not a Date is returned through toString(), so a null value throws here.
		return value.toString();
	}
	
	/**
	 * Override Ansi92SQLGenerator method.
	 * process Non Numeric Column
	 * 
	 * @param value object
	 * @param column which column object
	 * @param valueBuffer - which buffer to append
	 */
	protected void processNonNumericColumn(Object value, Column column, StringBuilder valueBuffer)
	{
		int type = column.getType();
		String valueStr = value.toString();

		valueBuffer.append("'");
		// An empty CHAR or VARCHAR value is written as the ${{empty}} marker instead of ''.
		if (valueStr.length() == 0 && (type == Types.CHAR || type == Types.VARCHAR))
		{
			valueBuffer.append("${{empty}}");
		}
		else
		{
			// Single quotes are doubled so the value stays inside one SQL string literal.
			valueBuffer.append(valueStr.replace("'", "''"));
		}
        valueBuffer.append("'");
	}
	
	/**
     * Override appendCreateIndexForCreateTable
     *
     * @param buffer
     * @param tabDefn
     * @param createTableOptions
     */
    protected void appendCreateIndexForCreateTable(StringBuilder buffer, TableDefinition tabDefn, String createTableOptions) throws QueryConstructionException
    {
    }
    
    /**
     * Override handleCaseSensitive
     * Case-insensitive CHAR/VARCHAR columns in the SELECT clause are returned unchanged
     * 
     * @param retVal
     * @param isCaseSensitive
     * @param type
     * @param isEncrypted
     * @param columnBelongsToClause
     */
    @Override
    protected String handleCaseSensitive(String retVal, boolean isCaseSensitive, int type, boolean isEncrypted, Clause columnBelongsToClause)
    {
        // Case-insensitive text columns in the SELECT list are returned unchanged; every other
        // case goes to the base class.
        if (!isCaseSensitive && columnBelongsToClause == Clause.SELECT && (Types.CHAR == type || Types.VARCHAR == type))
        {
            return retVal;
        }
        return super.handleCaseSensitive(retVal, isCaseSensitive, type, isEncrypted, columnBelongsToClause);
    }
}

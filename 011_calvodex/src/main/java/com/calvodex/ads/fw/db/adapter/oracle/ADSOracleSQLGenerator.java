/*
 * Adapts the generic ANSI-92 SQL generator to Oracle syntax and types. Paging wraps the query in
 * ROWNUM subqueries, and select columns get an alias of the form "tableID:columnID" read from
 * table metadata. Column definitions map to Oracle types such as VARCHAR, NUMBER and TIMESTAMP,
 * with defaults filled in when no length is given. Default values and literal strings are quoted
 * for Oracle, and dates are formatted as text. Locking is supported for a single table only, and
 * ALTER TABLE generation always throws.
 */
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Oracle specific SQL generator overriding methods of Ansi92SQLGenerator
 * for range querying, column aliasing, data types and default values.
 */
public class ADSOracleSQLGenerator extends Ansi92SQLGenerator
{

    private static final Logger LOGGER = Logger.getLogger(ADSOracleSQLGenerator.class.getName());
    // Oracle range query support using ROWNUM
    public String formSelectSQLWithRange(String sql, Range range) throws QueryConstructionException
    {
        if ( sql == null )
        {
            throw new QueryConstructionException("Incoming SQL String is null");
        }
        if ( range == null )
        {
            throw new QueryConstructionException("Incoming Range Object is null");
        }

        int startIndex = range.getStartIndex();
        int numOfRows = range.getNumberOfObjects();
        StringBuilder buff = new StringBuilder();
        // Start index 1 with a row count of 0 means the whole result, so the SQL is returned
        // unwrapped.
        if (startIndex == 1 && numOfRows == 0)
        {
            return sql;
        }
        else 
        {
            // ROWNUM is aliased as r in the middle query so the outer query can filter on it.
            // Example: start 11 with 10 rows gives "WHERE ROWNUM < 21" inside and "r >= 11"
            // outside, which keeps rows 11 to 20.
            buff.append("SELECT * FROM (SELECT RANGE_QRY.*, ROWNUM r FROM (");
            buff.append(sql);
            buff.append(") RANGE_QRY ");
            // With a row count of 0 there is no upper bound, so every row from startIndex onward
            // is returned.
            if (numOfRows > 0)
            {
                buff.append("WHERE ROWNUM < "+(startIndex+numOfRows));
            }
            buff.append(") WHERE r >= "+startIndex);
        }
        return buff.toString();
    }  

    /** 
     * Returns the Aliased Column for SELECT SQL.
     * @param queryObject represent the SelectQuery object
     * @param column represent the Column object
     * @param buffer Stores the SQL Query
     */
    protected void getAliasedColumn(SelectQuery queryObject, Column column, StringBuilder buffer)
    {
        String columnAlias = column.getColumnAlias();
        String columnName = column.getColumnName();
        // An explicit alias is emitted when it differs from the column name, or when a function is
        // applied and an alias exists. Only otherwise does the metadata-based alias below apply.
        if ((columnAlias != null && columnName != null && !columnName.equals(columnAlias)) || (column.getFunction() != 0 && columnAlias != null))
        {
            buffer.append(" AS ");
            buffer.append("\"");
            buffer.append(columnAlias);
            buffer.append("\"");
        }
        else
        {
           
            String tableAlias = column.getTableAlias();
            // The column may carry a table alias, which is resolved to the real table name through
            // the query's table list so that the metadata lookup finds the table.
            if(queryObject!=null && tableAlias!=null){
             List tableList = queryObject.getTableList(); 
             tableAlias = getTableNameByAlias(tableList,tableAlias);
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
            catch(Exception ex)
            {
                // A failed lookup is logged, and the column is then emitted with no alias at all.
                LOGGER.log(Level.SEVERE, "Either ColumnID or TableID Not Present For {0} {1}", new String[]{column.getColumnName(),tableAlias});
            }
            if(tableID!=null && columnID!=null){
                // Example: table ID 101 and column ID 3 give the alias "101:3", which is quoted
                // because it contains a colon.
                columnAlias = tableID+":"+columnID;
                buffer.append(" AS ");
                buffer.append("\"");
                buffer.append(columnAlias);
                buffer.append("\"");
            }
        }
    }

    private String getTableNameByAlias(List tableList, String tableAlias) {
        for(int i=0;i<tableList.size();i++)
        {
             Table table =(Table)tableList.get(i);
             // Returns the first table whose alias matches. If none matches, the alias itself is
             // used as the table name.
             if(table.getTableAlias().equals(tableAlias)){
                return table.getTableName(); 
             }
        }
         return tableAlias;
    } 
    protected String getCascadeString(){
        return "CASCADE CONSTRAINTS";
    }
    @Override
    public String getSQLForLock(List tableList) throws QueryConstructionException
    {
        // Every multi-table lock request throws; only the single-table overload below produces
        // SQL.
        throw new UnsupportedOperationException("OracleSQLGenerator: Lock SQL generation not supported for multiple tables");
    }
    /**
     * Prepare the raw SQL for LOCK TABLE with the incoming table name
     * @param tableName represents the table name or View name
     * @return the SQL to perform LOCK TABLE
     * @throws QueryConstructionException
     */
    public String getSQLForLock(String tableName) throws QueryConstructionException
    {
        // The name is concatenated into the statement as given, with no quoting.
        return "LOCK TABLE " + tableName + " IN SHARE MODE";
    }
    /**
     * To get the DataType String which goes with the Column Definition
     * @param colDef ColumnDefinition Object
     * @return the Constructed Datatype with associated MAXLENGTH for the incoming Column
     * @throws QueryConstructionException
     */
    public String getDBDataType(ColumnDefinition colDef) throws QueryConstructionException
    {
        String dataType = colDef.getDataType();
        int maxLength = colDef.getMaxLength();
        int precision = colDef.getPrecision();
        boolean keyOrUnique = colDef.isKey() || colDef.isUnique();
        String dataTypeStr = null;
        if (dataType.equals("CHAR")||dataType.equals("SCHAR")||dataType.equals("NCHAR"))
        {
            // For CHAR, SCHAR and NCHAR, a length of 0 becomes 50, and a negative length or one
            // above 255 becomes 4000. Example: a length of 300 gives VARCHAR(4000), while 200
            // stays VARCHAR(200).
            if (maxLength == 0)
            {
                maxLength = 50;
            }
            else if( maxLength > 255 || maxLength < 0)
            {
                maxLength = 4000;
            }
            if(dataType.equals("NCHAR")){
                dataTypeStr = "NVARCHAR2(" + maxLength + ")";
            }
            else{
                dataTypeStr = "VARCHAR(" + maxLength + ")";
            }
        }
        else if (dataType.equals("BOOLEAN"))
        {
            // Booleans are stored as a one-character column; getDefaultValue writes their defaults
            // as '1' or '0'.
            dataTypeStr = "CHAR(1)";
        }
        else if (dataType.equals("BIGINT"))
        {
            // Lengths of 0 or above 19 are capped at 19 digits, so BIGINT 25 becomes NUMBER(19). A
            // negative length passes through unchanged.
            if (maxLength == 0 || maxLength > 19)
            {
                maxLength = 19;
            }
            dataTypeStr = "NUMBER(" + maxLength + ")";
        }
        else if (dataType.equals("INTEGER"))
        {
            // INTEGER is capped the same way at 10 digits, so a length of 0 gives NUMBER(10).
            if (maxLength == 0 || maxLength > 10)
            {
                maxLength = 10;
            }
            dataTypeStr = "NUMBER(" + maxLength + ")";
        }
        else if (dataType.equals("TINYINT"))
        {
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
            // A DECIMAL with no length or scale defaults to NUMBER(16, 4). Each part is replaced
            // independently, so length 10 with scale 0 gives NUMBER(10, 4).
            if (maxLength == 0)
            {
                maxLength = 16;
            }
            if (precision == 0)
            {
                precision = 4;
            }
            dataTypeStr = "NUMBER(" + maxLength + ", " + precision + ")";
        } 
        else if (dataType.equals("DATETIME")||dataType.equals("TIMESTAMP")||dataType.equals("TIME"))
        {
            // All three date-time kinds share TIMESTAMP; plain DATE and other types fall through
            // to the parent generator.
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
        String retVal ="";
        // Listed types get their default wrapped in single quotes, numbers included, so 5 becomes
        // '5'. Unlisted types such as DECIMAL return an empty string.
        if (dataType.equals("INTEGER")||dataType.equals("BIGINT")||(dataType.equals("CHAR"))||(dataType.equals("SCHAR"))||(dataType.equals("NCHAR"))||(dataType.equals("DATE"))
                ||(dataType.equals("DATETIME"))||dataType.equals("TIMESTAMP")||dataType.equals("TIME")||(dataType.equals("FLOAT"))||(dataType.equals("DOUBLE"))||(dataType.equals("TINYINT")))
        {
            if(dataType.equals("DATE"))
            {
                defVal=getDateString(java.sql.Types.DATE,defVal);
            }
            // DATETIME and TIME are both formatted with the TIMESTAMP pattern, so the TIME branch
            // of getDateString is not reached from here.
            if(dataType.equals("DATETIME")||dataType.equals("TIMESTAMP")||dataType.equals("TIME")){
                defVal=getDateString(java.sql.Types.TIMESTAMP,defVal);
            }
            // The default text is placed between quotes without doubling any embedded quote.
            retVal = "'"+defVal+"'";
        }
        else if (dataType.equals("BOOLEAN"))
        {
            // Only a value whose string form is exactly "true" gives '1'; anything else, null
            // included, gives '0'.
            if(String.valueOf(defVal).equals("true"))
            {
                retVal = "'1'";
            }
            else{
                retVal = "'0'";
            }
        }
        return retVal;
    }
    
    @Override
    public String getSQLForAlterTable(AlterTableQuery alterTableQuery) throws QueryConstructionException
    {
        // Every ALTER TABLE request fails with this exception.
        throw new QueryConstructionException("AlterTable not imlemented for Oracle database ::");
    }
    
    protected void appendStringForAlterOperation(AlterOperation ao, StringBuilder buffer) throws QueryConstructionException
    {
        String tableName = ao.getTableName();
        String operationType = ao.getOperationType();
        Object alterObject = ao.getAlterObject();
        ColumnDefinition ccold = new ColumnDefinition();
    }
    @Override
    public String getDBSpecificColumnName(String columnName)
    {
        // Both paths return the name unquoted, "*" included.
        if (columnName.equals("*"))
        {
            return columnName;
        }
        return columnName;
        // Oracle, no need of quotes for column name;
    }
    @Override
    public String getDBSpecificTableName(String tableName)
    {
        return tableName;
    }
    @Override
    protected String getConstraintName(String constraintName)
    {
        // Names longer than 30 characters are rejected rather than shortened.
        if(constraintName.length() > 30)
        {
            throw new IllegalArgumentException("The constraint name in Oracle DB should not be more than 30 characters.");
        }
        return constraintName;
    }
    @Override
    protected void appendCreateIndexForCreateTable(StringBuilder buffer, TableDefinition tabDefn, String createTableOptions) throws QueryConstructionException
    {
        // Nothing to be done for oracle while creating
    }
    protected String getDateString(int type, Object value)
    {
        // Date values are formatted with the month as a short name; a TIMESTAMP also gets a
        // 12-hour time with milliseconds and AM/PM. Values that are not Dates fall back to
        // toString().
        if ((type == java.sql.Types.DATE) && (value != null) && (value instanceof Date))
        {
            // Oracle queries prepared for date 
            SimpleDateFormat sdf=new SimpleDateFormat("dd-MMM-yyyy");
            return sdf.format((Date)value);
        }
        else if ((type == java.sql.Types.TIME) && (value != null) && (value instanceof Date))
        {
            SimpleDateFormat sdf=new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
            return sdf.format((Date)value);
        }
        else if (( type == java.sql.Types.TIMESTAMP )&& value!= null && value instanceof Date  )
        {
            
            SimpleDateFormat sdf=new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss.SSS a");
            return sdf.format((Date)value);
        }
        else
        {
            return value.toString();
        }
    }
    
    
    @Override
    protected void processNonNumericColumn(Object value, Column column, StringBuilder valueBuffer)
    {
         int type = column.getType();
         String valueStr = value.toString();
         valueBuffer.append("'");
         // An empty VARCHAR or CHAR value is written as the marker text between quotes instead of
         // as an empty literal ''.
         if((valueStr.length() == 0) && (type == java.sql.Types.VARCHAR || type == java.sql.Types.CHAR )){  //No I18N
                valueBuffer.append("${{empty}}"); //No I18N
         } else {
                valueBuffer.append(escapeQuotes(valueStr));
         }
         valueBuffer.append("'");
    }

    private static String escapeQuotes(String value)
    {
        // Example: O'Brien becomes O''Brien, the doubled quote Oracle reads as one quote inside a
        // literal.
        return value.replace("'", "''");
    }
    
    /** 
     (non-Javadoc)
     * @see com.adventnet.db.adapter.Ansi92SQLGenerator#handleCaseSensitive(java.lang.String, boolean, int, boolean, Ansi92SQLGenerator.Clause)
     */
    @Override
    protected String handleCaseSensitive ( String retVal , boolean isCaseSensitive , int type , boolean isEncrypted , Clause columnBelongsToClause )
    {
        // A case-insensitive VARCHAR or CHAR column in the SELECT list is returned unchanged.
        // Every other case is handled by the parent generator.
        if ( !isCaseSensitive && columnBelongsToClause == Clause.SELECT &&  ( type == java.sql.Types.VARCHAR || type == java.sql.Types.CHAR ) )
        {
            return retVal;
        }
        return super.handleCaseSensitive( retVal, isCaseSensitive, type,isEncrypted, columnBelongsToClause );
    }
}

/*
 * Builds SQL text and bulk-load row text for a database layer. setDBProps fills static connection
 * fields from the persistence defaults and falls back to parsing the JDBC URL by hand. The
 * instance methods build SELECT, INSERT ... SELECT and UPDATE ... FROM statements by joining
 * strings. Names that match the static reservedKeyWords set get double quotes, so that set must be
 * assigned before any method calls escapeColumnNames. The INSERT builders pass both column lists
 * through toCommaSeparatedColums with the PK first, so the inserted columns and the selected
 * columns line up by position.
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.o365.server.common.CommonConstants;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public abstract class DBBaseQueryBuilder {
    public static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Static, so the connection settings that setDBProps fills are shared by every instance and
     * subclass.
     */
    protected static String db=null;
    protected static String dbName=null;
    protected static String dbUser=null;
    protected static String dbPassword=null;
    protected static String dbPort=null;
    protected static String dbHost=null;
    protected static String bcpDir=null;
    protected static boolean isWinAuth=false;
    protected static String dbInstance=null;
    protected static String dbDomain=null;

    protected static final int DISTINCT_FUNC = 1;
    protected static final int COUNT_FUNC = 2;
    protected static final int MIN_FUNC = 3;
    protected static final int MAX_FUNC = 4;
    protected static final int SUM_FUNC = 5;
    protected static final int AVG_FUNC = 6;

    protected static String connectionURL=null;

    protected static final String FIELD_LIMITER = "|";
    protected static final String LINE_TERMINATOR = "";
    /**
     * Written by valuesToString for a null or DBTable.EMPTY field; the Java literal is a backslash
     * followed by N.
     */
    protected static final String NULL_TOKEN = "\\N";

    protected static DateTimeFormatter dbDateFormat;

    protected static HashSet<String> reservedKeyWords;

    public static void setDBProps(){
        // The DSAdapter property picks which manual parsing branch runs if URL splitting fails.
        Properties defaultDBProps = PersistenceInitializer.getDefaultDBProps();
        db = defaultDBProps.getProperty("DSAdapter");
        dbUser = defaultDBProps.getProperty("username");
        dbPassword =defaultDBProps.getProperty("password");
        connectionURL=defaultDBProps.getProperty("url");
        try {
            // The adapter gets a copy of the default properties, not the shared object itself.
            Properties clonedProps = new Properties();
            clonedProps.putAll(defaultDBProps);
            DBAdapter dbAdapter =PersistenceInitializer.createDBAdapter(clonedProps);
            // Server, Port and DBName come first; the loop below lets a case-insensitive domain or
            // DatabaseName key, either at top level or inside the nested urlProps map, override
            // them.
            Map properties=dbAdapter.splitConnectionURL(connectionURL);
            dbHost=(String)properties.get("Server");
            dbPort=properties.get("Port").toString();
            dbName=(String)properties.get("DBName");
            for(Object key:properties.keySet() ){
                if("domain".equalsIgnoreCase((String)key)){
                    dbDomain=(String)properties.get(key);
                }
                if("DatabaseName".equalsIgnoreCase((String)key)){
                    dbName=(String)properties.get(key);
                }
                if("urlProps".equalsIgnoreCase((String)key)){
                    Map urlProps=(Map)properties.get(key);
                    for(Object urlPropsKey:urlProps.keySet()){
                        if("domain".equalsIgnoreCase((String)urlPropsKey)){
                            dbDomain=(String)urlProps.get(urlPropsKey);
                        }
                        if("DatabaseName".equalsIgnoreCase((String)urlPropsKey)){
                            dbName=(String)urlProps.get(urlPropsKey);
                        }
                    }
                }
            }

        }catch (Exception e) {
            // Any failure in adapter creation or URL splitting, including a missing Port key,
            // lands here and the URL is parsed by string positions instead.
            logger.log(Level.INFO, "Exception while parsing connection URI, Retrying Manually", e);
            if("mysql".equals(db)||"postgres".equals(db)) {
                dbHost = connectionURL.substring(connectionURL.indexOf("://") + 3, connectionURL.lastIndexOf(":"));
                dbPort = connectionURL.substring((connectionURL.indexOf(dbHost) + dbHost.length() + 1), connectionURL.lastIndexOf("/"));
                if("mysql".equals(db)){
                    // The MySQL name stops at the first '?', so the URL is expected to carry query
                    // options.
                    dbName = connectionURL.substring(connectionURL.indexOf(dbPort) + dbPort.length() + 1, connectionURL.indexOf("?"));
                }else{
                    dbName = connectionURL.substring(connectionURL.indexOf(dbPort) + dbPort.length() + 1, connectionURL.length());
                }
            }else  if("mssql".equals(db)){
                // SQL Server URLs put extra settings after ';'. The first segment holds
                // //host[:port][/name], and later name=value pairs set databaseName or domain when
                // the key contains those words.
                String[] splitURL=connectionURL.split(";");
                dbHost=splitURL[0].split("//")[1];
                if(dbHost.indexOf(":")!=-1){
                    dbPort=dbHost.substring(dbHost.indexOf(":")+1,dbHost.contains("/")?dbHost.lastIndexOf("/"):dbHost.length());
                    dbName=dbHost.substring(dbHost.contains("/")?(dbHost.lastIndexOf("/")+1):0);
                    dbHost=dbHost.substring(0,dbHost.indexOf(":"));
                }
                for(int size=1;size<splitURL.length;size++){
                    String []temp=splitURL[size].split("=");
                    String paramName=temp[0];
                    if(paramName.toLowerCase().contains("databasename")){
                        dbName=temp[1];
                    }else if(paramName.toLowerCase().contains("domain")){
                        dbDomain=temp[1];
                    }
                }
            }
        }
        // Windows authentication is assumed when there is no user name, or when a domain was found
        // next to a user.
        if(dbUser==null){
            isWinAuth=true;
        }
        if(dbUser!=null&&dbDomain!=null){
            isWinAuth=true;
        }

        // Requires the server.dir system property. Each backslash is doubled and \\bin is
        // appended, so C:\srv becomes C:\\srv\\bin.
        bcpDir=System.getProperty("server.dir").replace("\\", "\\\\")+"\\\\bin";
    }

    public static String getDBName(){
        return dbName;
    }

    public String getSelectSQL(Map<String, List<String>> tables, Map<String, List<String>> tableColumns, Map<String, String> columnAlias,
                               Criteria criteria, SortColumn sortColumn, GroupByClause groupByClause){
        StringBuilder sql =new StringBuilder();
        for(String table: tables.keySet()){
            List<String> archives = tables.get(table);
            sql.append(getUnionOfTables(table, archives));
        }
        return "";
    }

    public String getSelectSQL(JSONArray tables){
        return "";
    }

    /**
     * Wraps the inner query as a derived table aliased with baseTable when it is grouped or a
     * union; otherwise the query is used as it stands. Sorting and paging are then appended in
     * both cases.
     */
    public String getSelectQuery(DBQuery dbQuery) throws Exception {
        StringBuilder queryBuilder = new StringBuilder(500);
        StringBuilder groupByClause = new StringBuilder(" GROUP BY ");
        StringBuilder columnClause = new StringBuilder(200);

        for(int i=0;i<dbQuery.columns.size();i++) {
            Column column = dbQuery.columns.get(i);
            // Aliases are double-quoted so they match the aliases of the derived table exactly,
            // case included.
            columnClause.append("\"");
            columnClause.append(column.getColumnAlias());
            columnClause.append("\"");
            if(i+1!=dbQuery.columns.size()){
                columnClause.append(",");
            }
        }
        if(dbQuery.isGroupBy||dbQuery.isUnionQuery) {
            queryBuilder.append("SELECT ");
            Column countColumn = Column.getColumn(null, "*").count();
            countColumn.setColumnAlias("COUNT_COLUMN");

            ArrayList selectColumn = new ArrayList(dbQuery.columns);
            selectColumn.add(countColumn);
            if(dbQuery.isGroupBy){
                // The GROUP BY list is copied before COUNT is added, so a query with aliases A and
                // B yields SELECT "A","B",COUNT(*) as "COUNT_COLUMN" FROM (q) base GROUP BY
                // "A","B".
                groupByClause.append(columnClause);
                columnClause.append(",");
                columnClause.append("COUNT(*) as \"COUNT_COLUMN\"");
            }

            queryBuilder.append(columnClause);
            queryBuilder.append(" FROM (");
            queryBuilder.append(dbQuery.query);
            queryBuilder.append(") ");
            queryBuilder.append(dbQuery.baseTable);
            queryBuilder.append(" ");

            if(dbQuery.isGroupBy) {
                queryBuilder.append(groupByClause);
            }
        }
        else{
            queryBuilder.append(dbQuery.getQuery());
        }

        // Each sort column is referenced by its quoted alias, not its table column name.
        ArrayList<SortColumn> sortColumns = (ArrayList) dbQuery.getSortColumns();
        if(sortColumns.size()>0) {
            queryBuilder.append(" ORDER BY ");
            for(int i=0;i<sortColumns.size();i++) {
                SortColumn sort = sortColumns.get(i);
                Column column = sort.getColumn();
                queryBuilder.append("\"");
                queryBuilder.append(column.getColumnAlias());
                queryBuilder.append("\"");
                if(sort.isAscending()) {
                    queryBuilder.append(" ASC ");
                }else {
                    queryBuilder.append(" DESC ");
                }
                if(i+1 != sortColumns.size())
                    queryBuilder.append(",");
            }
        }

        if(dbQuery.getRange() != null) {
            int startIndex = dbQuery.getRange().getStartIndex();
            int numOfRows = dbQuery.getRange().getNumberOfObjects();

            // A start index of 1 with no row cap means the whole result, so nothing is appended.
            if(startIndex == 1 && numOfRows <= 0) {

            }
            else {
                queryBuilder.append(" LIMIT ");
                // Start indexes are 1-based. Start 11 with 10 rows gives LIMIT 10 OFFSET 10, and
                // start 5 with no row cap gives LIMIT ALL OFFSET 4.
                queryBuilder.append(numOfRows <= 0 ? "ALL" : String.valueOf(numOfRows));

                if(startIndex > 1) {
                	queryBuilder.append(" OFFSET ");
                	queryBuilder.append(startIndex - 1);
                }
            }
        }

        return queryBuilder.toString();
    }
    
    /**
     * Same construction as getSelectQuery, but it stops before ORDER BY and LIMIT/OFFSET.
     */
    public String getSelectQueryWithoutRange(DBQuery dbQuery) throws Exception {
        StringBuilder queryBuilder = new StringBuilder(500);
        StringBuilder groupByClause = new StringBuilder(" GROUP BY ");
        StringBuilder columnClause = new StringBuilder(200);

        for(int i=0;i<dbQuery.columns.size();i++) {
            Column column = dbQuery.columns.get(i);
            columnClause.append("\"");
            columnClause.append(column.getColumnAlias());
            columnClause.append("\"");
            if(i+1!=dbQuery.columns.size()){
                columnClause.append(",");
            }
        }
        if(dbQuery.isGroupBy||dbQuery.isUnionQuery) {
            queryBuilder.append("SELECT ");
            Column countColumn = Column.getColumn(null, "*").count();
            countColumn.setColumnAlias("COUNT_COLUMN");

            ArrayList selectColumn = new ArrayList(dbQuery.columns);
            selectColumn.add(countColumn);
            if(dbQuery.isGroupBy){
                groupByClause.append(columnClause);
                columnClause.append(",");
                columnClause.append("COUNT(*) as \"COUNT_COLUMN\"");
            }

            queryBuilder.append(columnClause);
            queryBuilder.append(" FROM (");
            queryBuilder.append(dbQuery.query);
            queryBuilder.append(") ");
            queryBuilder.append(dbQuery.baseTable);
            queryBuilder.append(" ");

            if(dbQuery.isGroupBy) {
                queryBuilder.append(groupByClause);
            }
        }
        else{
            queryBuilder.append(dbQuery.getQuery());
        }
        
        return queryBuilder.toString();
    }
    
    /**
     * Returns an empty string when there are no archive tables. Otherwise it returns "select *
     * from T" followed by one "union all select * from A" per archive, so every table must share
     * one column layout.
     */
    public String getUnionOfTables(String table, List<String> tablesToUnion) {
        StringBuilder sql = new StringBuilder();
        if(tablesToUnion != null && tablesToUnion.size() > 0) {
            sql.append("select * from ");
            sql.append(table );
            sql.append(" ");
            for(String archiveTable : tablesToUnion) {
                sql.append(" union all ");
                sql.append("select * ");
                sql.append("from ");
                sql.append(archiveTable);
            }
        }

        return sql.toString();
    }

    public String orderByColumn(String query,String columnName,boolean isAsc) {
        StringBuilder sql =new StringBuilder(query);
        sql.append(" ORDER BY ");
        sql.append(columnName);
        if(isAsc){
            sql.append(" ASC ");
        }else{
            sql.append(" DESC ");
        }
        return sql.toString();
    }

    public int countUnionQuery(String query) {
        // The query becomes a derived table aliased COUNT_TABLE so that a union can be counted as
        // one result.
        query="select count(*) from ("+query+") as COUNT_TABLE;";
        int count = DBUtil.getCount(query);
        return count;
    }

    /**
     * For T, [a,b] and q the result is INSERT INTO T (a,b)  (q); column names are not escaped
     * here.
     */
    public String insertIntoTable(String destTable, List<String> columns, String sourceQuery){
    	StringBuilder stringBuilder = new StringBuilder();
    	stringBuilder.append("INSERT INTO ");
    	stringBuilder.append(destTable);
    	if(columns != null && columns.size() > 0) {
            stringBuilder.append(" (");
            for(int i=0; i <columns.size();i++){
                stringBuilder.append(columns.get(i));
                if(i+1 < columns.size()){
                    stringBuilder.append(",");
                }
            }
            stringBuilder.append(") ");
        }
    	stringBuilder.append(" (");
    	stringBuilder.append(sourceQuery);
    	stringBuilder.append(");");
    	return stringBuilder.toString();
    }
    
    /**
     * Copies source rows whose PK has no match in the destination. Both column lists are ordered
     * PK-first by toCommaSeparatedColums so their positions match, and DISTINCT drops duplicate
     * source rows.
     */
    public String insertIntoTable(String destTable, List<String> columns, String sourceTable,List<String> sourceColumns, String destPK, String sourcePK){
        StringBuilder query =new StringBuilder();
        query.append("INSERT INTO ");
        query.append(destTable);
        StringBuilder column =new StringBuilder();
        if(columns != null && columns.size() > 0) {
            query.append("(");
            query.append(toCommaSeparatedColums(columns,false,sourcePK,true));
            query.append(")");
        }else{
            column.append("*");
        }

        query.append(" ( select ");
        if(sourceColumns != null && sourceColumns.size() > 0) {
            query.append(" DISTINCT ");
            query.append(toCommaSeparatedColums(sourceColumns,false,sourcePK,true));
        }else{
            query.append("*");
        }
        query.append(" from ");
        query.append(sourceTable);
        query.append(" where ");
        query.append(" not exists (");
        query.append( "select ");
        query.append(destPK);
        query.append(" from ");
        query.append(destTable);
        query.append(" where ");
        query.append(sourceTable);
        query.append(".");
        query.append(sourcePK);
        query.append("=");
        query.append(destTable);
        query.append(".");
        query.append(destPK);
        query.append("));");
        return query.toString();
    }

    /**
     * Like insertIntoTable, for a source table that holds several rows with the same PK: one row
     * is inserted per source PK, grouped on the PK, each other column taking its MAX value.
     */
    public String insertIntoTableGroupBy(String destTable, List<String> columns, String sourceTable, List<String> sourceColumns, String destPK, String sourcePK){
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ");
        query.append(destTable);
        if(columns != null && columns.size() > 0) {
            query.append("(");
            query.append(toCommaSeparatedColums(columns,false,sourcePK,true));
            query.append(")");
        }
        query.append(" ( select ");
        query.append(escapeColumnNames(sourcePK));
        // Falls back to the destination column list when no source columns are given.
        List<String> selectColumns = (sourceColumns != null && sourceColumns.size() > 0) ? sourceColumns : columns;
        if(selectColumns != null) {
            for(String columnName : selectColumns){
                // The PK is already the first select item and is the grouping key, so it is not
                // wrapped in MAX.
                if(columnName.equalsIgnoreCase(sourcePK)){continue;}
                query.append(", MAX(");
                query.append(escapeColumnNames(columnName));
                query.append(")");
            }
        }
        query.append(" from ");
        query.append(sourceTable);
        query.append(" where not exists (select ");
        query.append(destPK);
        query.append(" from ");
        query.append(destTable);
        query.append(" where ");
        query.append(sourceTable).append(".").append(sourcePK);
        query.append("=");
        query.append(destTable).append(".").append(destPK);
        query.append(") group by ");
        // For columns [id,name] on pk id this gives INSERT INTO D( id, name ) ( select id,
        // MAX(name) from S where not exists (...) group by id);
        query.append(escapeColumnNames(sourcePK));
        query.append(");");
        return query.toString();
    }

    /**
     * Builds UPDATE dest SET ... FROM source WHERE dest.pk = source.pk, with one assignment per
     * column.
     */
    public String updateToTableFromTable(String destTable, List<DBTable.DBTableColumn> columns, String sourceTable,String pk){
        List<String> mandateColumns=new ArrayList<String>();
        StringBuilder query =new StringBuilder();
        query.append("UPDATE ");
        query.append(destTable);
        query.append(" SET ");
        StringBuilder column =new StringBuilder();
        for(int i=0; i <columns.size();i++){
            DBTable.DBTableColumn col = columns.get(i);
            if(DBTable.DBTableColumnProp.IS_MANDATE_FOR_UPDATE.isTrue(col.property)){mandateColumns.add(col.name);}
            column.append(escapeColumnNames(col.name));
            column.append("=");
            // COALESCE keeps the destination value when the source value is null, so nulls never
            // overwrite existing data for such columns.
            if(DBTable.DBTableColumnProp.IS_SKIP_OVERWRITE_ON_NULL.isTrue(col.property)){
                column.append("COALESCE(").append(sourceTable).append(".").append(escapeColumnNames(col.name)).append(",").append(destTable).append(".").append(col.name).append(")");
            }else{
                column.append(sourceTable);
                column.append(".");
                column.append(escapeColumnNames(col.name));
            }
            if(i+1 < columns.size()){
                column.append(",");
            }

        }
        query.append(column);
        query.append(" FROM  ");
        query.append(sourceTable);
        query.append(" WHERE ");
        query.append(destTable);
        query.append(".");
        query.append(pk);
        query.append("=");
        query.append(sourceTable);
        query.append(".");
        query.append(pk);
        // When some columns are flagged mandatory for update, a row is updated only if at least
        // one of them is non-null in the source, because the checks are joined with OR.
        if(!mandateColumns.isEmpty()){
            query.append(" AND (");
            for(int i=0; i<mandateColumns.size();i++){
                String mandateCol = mandateColumns.get(i);
                query.append(sourceTable).append(".").append(mandateCol).append(" IS NOT NULL");
                if(i+1<mandateColumns.size()){query.append(" OR ");}
            }
            query.append(")");
        }
        CommonConstants.logger.log(Level.FINEST, "Base updateToTableFromTable: {0}", query);
        return query.toString();
    }

    public String getLineTerminator(){
         return "";
    }

    public String getFieldTerminator(){
        return FIELD_LIMITER;
    }

    public String getNullToken(){
        return NULL_TOKEN;
    }

    public String getFileEncoding(){
        // Reports the JVM's default file.encoding property.
        return System.getProperty("file.encoding");
    }

    public String escapeColumnNames(String column){
        // The lookup is case-sensitive, and only exact matches are quoted.
        if(reservedKeyWords.contains(column)){
            column='"'+column+'"';
        }
        return column;
    }


    /**
     * When pkFirst is set, the PK goes first even if it is absent from the list, and its own list
     * entry is skipped. For [a,id,b] with pk id the result is " id,  a,b ". The extra check on the
     * next item stops a trailing comma when the PK is the last entry.
     */
    public String toCommaSeparatedColums(List<String> columns,boolean wrapQuote,String pkColumn,boolean pkFirst){
        StringBuilder column = new StringBuilder();
        column.append(" ");
        if(pkFirst){
            if(wrapQuote){ column.append('"'); }
            column.append(escapeColumnNames(pkColumn));
            if(wrapQuote){ column.append('"'); }
            if(columns.size() > 1){column.append(","); }
        }
        column.append(" ");
        for(int i=0; i <columns.size();i++){
            String columnName = columns.get(i);
            if(pkFirst&&columnName.equalsIgnoreCase(pkColumn)){continue;}
            if(wrapQuote){ column.append('"'); }
            column.append(escapeColumnNames(columnName));
            if(wrapQuote){ column.append('"'); }
            if(i+1 < columns.size()){
                if(!((pkFirst&&columns.get(i+1).equalsIgnoreCase(pkColumn))&&((i+2)>=columns.size()))){
                    column.append(",");
                }
            }
        }
        column.append(" ");
        return column.toString();
    }

    /**
     * Builds one bulk-load line with fields joined by '|'. Dates and timestamps become local
     * yyyy-MM-dd HH:mm:ss text, with fractions of a second dropped. Booleans become 1 or 0, and
     * other non-string values use toString.
     */
    public String valuesToString(Object[] values){
        StringBuilder stringBuilder = new StringBuilder();
        for(int i=0; i< values.length; i++){
            if(i != 0){
                stringBuilder.append(FIELD_LIMITER);
            }
            Object value = values[i];
            if(value != DBTable.EMPTY && value != null){
                if( value instanceof Date){
                    if(value instanceof java.sql.Timestamp)
                    {
                        String format = getFormattedTime(((Timestamp) value).getTime());
                        stringBuilder.append(format);
                    }
                    else {
                        stringBuilder.append(getFormattedTime(((Date)value).getTime()));
                    }
                }
                else if(value instanceof Boolean){
                    Boolean b = (Boolean)value;
                    if(b != null){
                        if(b){
                            stringBuilder.append(1);
                        }
                        else{
                            stringBuilder.append(0);
                        }
                    }
                }
                else if(value instanceof String){
                    /**
                     *  Escape back slash, double quotes and wrap the output in double quotes before writing to tables
                     */
                    String stringVal = (String)value;
                    // Backslashes are doubled before quotes are escaped, so the backslash added
                    // before each quote is not doubled again. The value a"b\c is written as
                    // "a\"b\\c".
                    stringVal = stringVal.replaceAll("\\\\","\\\\\\\\");
                    stringVal = stringVal.replaceAll("\"","\\\\\"");
                    stringBuilder.append('"').append(stringVal).append('"');
                }
                else{
                    stringBuilder.append(value);
                }
            }
            else{
                stringBuilder.append(NULL_TOKEN);
            }
        }
        return stringBuilder.toString();
    }

    public DateTimeFormatter getDBDateFormat(){
        // The formatter is built once on first use and is shared through a static field.
        if(dbDateFormat == null){
            dbDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        }
        return dbDateFormat;
    }

    public String getFormattedTime(long millis){
        // The conversion uses the JVM default time zone, so the same millis give different text
        // under different zone settings.
        return getDBDateFormat().format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }
}

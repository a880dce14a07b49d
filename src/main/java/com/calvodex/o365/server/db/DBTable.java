/*
 * Holds a table's column layout, taken from persistence metadata or from a given column list, and
 * buffers rows keyed by primary key until they are handed on. Each column gets a positional index
 * that matches its slot in a row's values array, and setColumn and updateSchema keep columnMap,
 * columns and the DBTableColumn objects in step. Rows are merged into the buffer under a lock
 * shared by every instance. copyRowsMap swaps that buffer out, so writers go on adding to a fresh
 * map. addRowDBUpdater instead routes a row to the configured updater or the shared DBQueue, and
 * trimValue fits values to NCHAR length and DECIMAL precision.
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.es.ESDataUpdater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBTable {
    /**
     * Sentinel placed in a row's value slot to mean no value was supplied; when addRow with a key
     * merges into an already buffered row, it leaves the matching old slot untouched. equals on a
     * plain Object is identity, so only this instance matches.
     */
    public static final Object EMPTY = new Object();
    public static final Object AUTO_SET = new Object();

    /**
     * Static, so one lock is shared by every DBTable; both addRow overloads and copyRowsMap take
     * it.
     */
    public static final Object ADD_SYNC = new Object();

    public DBTableUpdater dbTableUpdater = null;

    private String tableName,pkColumn;
    private DBTableColumn pkDBColumn;
    private String tableIndexName;
    /**
     * Rises on every add, including merges into an existing key and rows forwarded through
     * addRowDBUpdater, so it can exceed the number of buffered rows.
     */
    private int count = 0;
    /**
     * Buffered rows keyed by primary key value; copyRowsMap replaces this map with a fresh one on
     * each call.
     */
    private Hashtable<Object,DBTableRow> rows = new Hashtable<>();
    private HashSet<DBTableRow> rowsWithoutPK = new HashSet<>();

    private Hashtable<String,Integer> columnMap = new Hashtable<>();

    /**
     * The metadata constructor fills this only for NCHAR columns; trimValue truncates by it.
     */
    private Hashtable<String,Integer> columnMaxLengthMap = new Hashtable<>();

    public void setPrecision(String column, int precision) {
        this.columnPrecisionMap.put(column,precision);
    }

    public int getPrecision(String column) {
        if(columnPrecisionMap.containsKey(column)) {
            return columnPrecisionMap.get(column);
        }
        // -99 is returned when no precision was recorded for the column.
        return -99;
    }

    public void setMaxLength(String column, int maxLength) {
        // Lengths of 0 and -1 are not stored, so trimValue does not truncate such columns and
        // getMaxLength reports -99 for them.
        if(maxLength!=0 && maxLength!=-1) {
            this.columnMaxLengthMap.put(column, maxLength);
        }
    }

    public int getMaxLength(String column) {
        if(columnMaxLengthMap.containsKey(column)) {
            return columnMaxLengthMap.get(column);
        }
        return -99;
    }

    /**
     * The metadata constructor fills this for DECIMAL columns; trimValue formats their values to
     * this many decimal places.
     */
    private Hashtable<String,Integer> columnPrecisionMap = new Hashtable<>();
    private List<String> columns = new ArrayList<>();

    private Hashtable<String, ColumnDataType> columnTypeMap = new Hashtable<>();

    private Hashtable<String,String> attributeMap = new Hashtable<>();

    private List<DBTableColumn> dbTableColumns = new ArrayList<>();

    private Hashtable<String, DBTableColumn> dbTableColumnsMap = new Hashtable<>();

    private HashMap properties = new HashMap();

    private Criteria defaultCriteria = null;

    private static Logger logger = Logger.getLogger("O365Logger");

    private String instanceId;
    private List<DBTableColumn> updatingColumns;

    /**
     * Defaults to DATABASE; setDbTableUpdater switches it to ELASTIC_SEARCH for an ESDataUpdater,
     * and trimValue only truncates in DATABASE mode.
     */
    private Mode mode = Mode.DATABASE;

    public enum Mode {
        DATABASE,
        ELASTIC_SEARCH;
    }

    public DBTable(String table, String instanceId){
        this(table);
        this.instanceId = instanceId;
    }

    /**
     * Builds the layout from persistence metadata: each column's position in the definition
     * becomes its index, NCHAR columns get a maximum length and DECIMAL columns a precision. The
     * first primary key column becomes pkColumn. setPkColumn runs after the loop so that
     * pkDBColumn can be found in dbTableColumnsMap. On a MetaDataException the error is logged,
     * and the table keeps whatever columns were registered before it, with no key column.
     */
    public DBTable(String table){
        tableName  = table;
        TableDefinition tableDefinition = null;
        try {
            tableDefinition = MetaDataUtil.getTableDefinitionByName(table);
            List columns = tableDefinition.getColumnNames();
            int i=0;
            for(Object o:columns){
                ColumnDefinition columnDefinitionByName = tableDefinition.getColumnDefinitionByName(o.toString());
                if("NCHAR".equals(columnDefinitionByName.getDataType())) {
                    setMaxLength(o.toString(), columnDefinitionByName.getMaxLength());
                }
                if("DECIMAL".equals(columnDefinitionByName.getDataType())) {
                    setPrecision(o.toString(), columnDefinitionByName.getPrecision());
                }
                setColumn(o.toString(), i);
                DBTableColumn dbTableColumn = new DBTableColumn(table, o.toString(), i);
                dbTableColumnsMap.put(o.toString(), dbTableColumn);
                dbTableColumns.add(dbTableColumn);
                i++;
            }
            String pk = tableDefinition.getPrimaryKey().getColumnList().get(0);
            setPkColumn(pk);
        } catch (MetaDataException e) {
            logger.log(Level.SEVERE,"",e);
        }
    }

    /**
     * Builds the layout from a given list, assigning indexes 0, 1, 2 and so on in list order. No
     * lengths, precisions or key column are set, so pkColumn stays null until setPkColumn or
     * getPkColumn(true) sets it.
     */
    public DBTable(String table, List<String> columns){
        this.tableName  = table;
        int i=0;
        for(Object o:columns){
            setColumn(o.toString(),i);
            DBTableColumn dbTableColumn = new DBTableColumn(table, o.toString(), i);
            dbTableColumnsMap.put(o.toString(),dbTableColumn);
            dbTableColumns.add(dbTableColumn);
            i++;
        }
    }

    /**
     * columns.add(i, o) inserts at position i, so callers pass i equal to the current list size in
     * order to append.
     */
    private void setColumn(String o,int i){
        columnMap.put(o, i);
        columns.add(i,o);
    }

    public void addRow(DBTableRow dbTableRow, Object pk){
        // An existing row with the same key is merged: only non-EMPTY values overwrite
        synchronized (ADD_SYNC) {
            if(rows.containsKey(pk)) {
                DBTableRow oldDBTableRow = rows.get(pk);
                Object[] old = oldDBTableRow.getValues();
                Object[] r = dbTableRow.getValues();
                // The incoming values are read at every index of the old array, so the new array
                // must be at least as long. The old array is changed in place, so any holder of
                // the old row sees the merge.
                for (int i = 0; i < old.length; i++) {
                    if (!EMPTY.equals(r[i])) {
                        old[i] = r[i];
                    }
                }
                // The new row's notifiers are appended to the old row's list rather than replacing
                // it.
                if (dbTableRow.getNotifiers() != null) {
                    oldDBTableRow.setNotifiers(dbTableRow.getNotifiers());
                }
            } else {
                rows.put(pk,dbTableRow);
            }
            count++;
        }
    }

    public void addRow(DBTableRow dbTableRow){
        synchronized (ADD_SYNC) {
            rowsWithoutPK.add(dbTableRow);
            count++;
        }
    }

    /**
     * Hands the buffered rows to the caller and installs an empty map under the lock, so later
     * addRow calls write to the new map and never touch the returned one. Example: with keys 1 and
     * 2 buffered, the call returns both, and a following addRow(row, 3) leaves only key 3
     * buffered.
     */
    public Hashtable<Object, DBTableRow> copyRowsMap(){
        Hashtable dataToCopy;
        synchronized (ADD_SYNC) {
            dataToCopy = rows;
            rows = new Hashtable<>();
        }
        return dataToCopy;
    }

    /**
     * Returns the live current map without taking the lock, and getRows and getPKS likewise view
     * it. A later copyRowsMap replaces the map, so a reference held from before stops seeing new
     * rows.
     */
    public Hashtable<Object, DBTableRow> getRowsMap(){
        return rows;
    }

    public Collection<DBTableRow> getRows() {
        return rows.values();
    }

    public Collection<DBTableRow> getRowsWithoutPK() {
        return rowsWithoutPK;
    }

    public Set<Object> getPKS(){
        return rows.keySet();
    }

    public String getTableName() {
        return tableName;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    /**
     * With isMust true and no key known, the first primary key column reported by a Row for this
     * table is cached in pkColumn; this path does not set pkDBColumn.
     */
    public String getPkColumn(boolean isMust) {
        if(pkColumn==null&&isMust){
            pkColumn = new Row(tableName).getPKColumns().get(0);
        }
        return pkColumn;
    }

    /**
     * pkDBColumn is looked up by name, so it is null if the column was not registered before this
     * call.
     */
    public void setPkColumn(String pkColumn) {
        this.pkColumn = pkColumn;
        pkDBColumn = dbTableColumnsMap.get(pkColumn);
    }

    public Hashtable<String,Integer> getSchema() {
        return columnMap;
    }

    public List<String> getColumns(){
        return columns;
    }

    public void setColumnMap(Hashtable<String, Integer> columnMap) {
        this.columnMap = columnMap;
    }

    public void removeRow(Object tablePK){
        rows.remove(tablePK);
    }

    /**
     * Removing only drops the name from columnMap; the entry stays in columns, dbTableColumns and
     * dbTableColumnsMap. Adding the same name again appends it once more under a new index.
     */
    public void updateSchema(String column, boolean isAdd){
        if(isAdd) {
            if (!columnMap.containsKey(column)) {
                // The new index is the current column list size. Removed columns stay in that list,
                // so their indexes are not handed out again.
                int length = columns.size();
                setColumn(column,length);
                DBTableColumn dbTableColumn = new DBTableColumn(tableName, column, length);
                dbTableColumnsMap.put(column, dbTableColumn);
                dbTableColumns.add(dbTableColumn);
            }
        } else {
            columnMap.remove(column);
        }
    }

    public Hashtable<String, ColumnDataType> getColumnTypeMap() {
        return columnTypeMap;
    }

    public void setColumnTypeMap(Hashtable<String, ColumnDataType> columnTypeMap) {
        this.columnTypeMap = columnTypeMap;
    }

    public Hashtable<String, String> getAttributeMap() {
        return attributeMap;
    }

    public void setAttributeMap(Hashtable<String, String> attributeMap) {
        this.attributeMap = attributeMap;
    }

    /**
     * Also sets the type on the column object, so the column must already be registered.
     */
    public void setColumnType(String column, ColumnDataType type){
        columnTypeMap.put(column,type);
        dbTableColumnsMap.get(column).columnDataType = type;
    }

    /**
     * Unlike the other overload, this updates only columnTypeMap and leaves the DBTableColumn's
     * type unchanged.
     */
    public void setColumnType(String column, int type){
        columnTypeMap.put(column,ColumnDataType.getColumnDataType(type));
    }

    public void setColumnAttribute(String column, String attribute){
        this.attributeMap.put(column,attribute);
    }

    /**
     * The column must already be registered in dbTableColumnsMap.
     */
    public void setColumnNotify(String column, boolean notify){
        dbTableColumnsMap.get(column).notify = notify;
    }

    public List<DBTableColumn> getDbTableColumns() {
        return dbTableColumns;
    }

    public void setDbTableColumns(List<DBTableColumn> dbTableColumns) {
        this.dbTableColumns = dbTableColumns;
    }

    public Hashtable<String, DBTableColumn> getDbTableColumnsMap() {
        return dbTableColumnsMap;
    }

    public void setDbTableColumnsMap(Hashtable<String, DBTableColumn> dbTableColumnsMap) {
        this.dbTableColumnsMap = dbTableColumnsMap;
    }

    public Criteria getDefaultCriteria() {
        return defaultCriteria;
    }

    public void setDefaultCriteria(Criteria defaultCriteria) {
        this.defaultCriteria = defaultCriteria;
    }

    public DBTableUpdater getDbTableUpdater() {
        return dbTableUpdater;
    }

    /**
     * Only an ESDataUpdater changes the mode; any other updater leaves the current mode as it was.
     */
    public void setDbTableUpdater(DBTableUpdater dbTableUpdater) {
        this.dbTableUpdater = dbTableUpdater;
        if(this.dbTableUpdater instanceof ESDataUpdater) {
            this.mode = Mode.ELASTIC_SEARCH;
        }
    }

    public void setTableIndexName(String tableIndexName) {
        this.tableIndexName = tableIndexName;
    }

    /**
     * When ProductHandler.isESEnabled is set, the lowercased index name is used; otherwise the
     * table name is used as given.
     */
    public String getExactTableName() {
        return ProductHandler.isESEnabled ? getTableIndexName() : getTableName();
    }

    public String getTableIndexName() {
        // Falls back to the table name when no index name was set, and either one is lowercased,
        // so "AbC" gives "abc".
        String indexName = tableIndexName!=null ? tableIndexName : tableName;
        return indexName.toLowerCase();
    }

    /**
     * One row to store. It holds either a key with a positional values array laid out by column
     * index, or a column-name map, in which case pk and values stay null. notifiers stays null
     * until the first setNotifiers call.
     */
    public static class DBTableRow {
        Object pk;
        Object[] values;
        boolean isPartial = false;
        Map<String, Object> columnValuesMap;
        List<DBChangeNotifier> notifiers = null;

        public DBTableRow(Object pk, Object[] values, boolean isPartial){
            this.pk = pk;
            this.values = values;
            this.isPartial = isPartial;
        }

        public DBTableRow(Object pk, Object[] values){
            this.pk = pk;
            this.values = values;
        }

        public DBTableRow(Map<String, Object> rowColumnMap){
            this.columnValuesMap = rowColumnMap;
        }

        public Object getPk() {
            return pk;
        }

        public void setPk(Object pk) {
            this.pk = pk;
        }

        public boolean isPartial() {
            return isPartial;
        }

        public void setPartial(boolean partial) {
            isPartial = partial;
        }

        public Object[] getValues() {
            return values;
        }

        public void setValues(Object[] values) {
            this.values = values;
        }

        public Map<String, Object> getColumnValuesMap() {
            return columnValuesMap;
        }

        /**
         * Appends rather than replaces: a single DBChangeNotifier is added, or every element of a
         * List. Any other argument only creates the empty list.
         */
        public void setNotifiers(Object obj) {
            if(notifiers==null) {
                notifiers = new ArrayList<>();
            }
            if(obj instanceof DBChangeNotifier) {
                notifiers.add((DBChangeNotifier) obj);
            } else if(obj instanceof List) {
                notifiers.addAll((List) obj);
            }
        }

        public List<DBChangeNotifier> getNotifiers() {
            return notifiers;
        }
    }

    /**
     * Inner class, so it is created through a DBTable instance; index is this column's slot in a
     * row's values array.
     */
    public class DBTableColumn {
        String name,table;
        public int index;
        boolean notify = false;
        ColumnDataType columnDataType;
        String attribute;
        boolean useForHashing = false;
        int property;

        public DBTableColumn(String table,String name,int i,ColumnDataType dataType,String attribute,boolean notify){
            this.table = table;
            this.name = name;
            this.index = i;
            this.columnDataType = dataType;
            this.attribute = attribute;
            this.notify = notify;
        }

        public DBTableColumn(String table,String name,int i){
            this.table = table;
            this.name = name;
            this.index = i;
        }

        public String getName() {
            return name;
        }

        public String getTable() {
            return table;
        }

        public ColumnDataType getColumnDataType() {
            return columnDataType;
        }

        public String getAttribute() {
            return attribute;
        }

        public void setUseForHashing(boolean b) {
            useForHashing = b;
        }

        public boolean useForHashing(){
            return useForHashing;
        }

        public void setAttribute(String attribute) {
            this.attribute = attribute;
        }

        public void setProperty(int property) {
            this.property = property;
        }
    }

    public enum DBTableColumnProp {
        IS_MANDATE_FOR_UPDATE(1), IS_SKIP_OVERWRITE_ON_NULL(2);

        int prop;

        DBTableColumnProp(int value) {
            prop = value;
        }

        public int getType() {
            return prop;
        }

        // Checks whether the power-of-two flag for this property is contained in num
        public boolean isTrue(int num) {
            // Walks exponents from the number of constants down to prop, subtracting each power of
            // two that fits from num, and returns true once 2^prop fits in what remains. So
            // IS_MANDATE_FOR_UPDATE is matched by the value 2 and IS_SKIP_OVERWRITE_ON_NULL by 4.
            // Example for IS_MANDATE_FOR_UPDATE with num 6: i=2 takes 4 and leaves 2, then at i=1
            // 2 <= 2 returns true. With num 4 the remainder is 0 and the result is false.
            for (int i = DBTableColumnProp.values().length; i > 0 && i >= prop; i--) {
                double powVal = Math.pow(2, i);
                if (powVal <= num) {
                    if (i == prop) {
                        return true;
                    }
                    num = (int) (num - powVal);
                }
            }
            return false;
        }
    }

    /**
     * Counts the row and forwards it instead of buffering it. A FileToDBUpdater receives it at
     * once; otherwise the row goes onto the shared DBQueue, with guid passed only when it is not
     * null.
     */
    public void addRowDBUpdater(DBTableRow dbTableRow, Object guid){
        ++count;
        if(dbTableUpdater instanceof FileToDBUpdater) {
            dbTableUpdater.addOrUpdate(this,dbTableRow);
        } else {
            DBQueue queue = DBQueue.getInstance();
            if (guid != null) {
                queue.addTableRow(this, dbTableRow, guid);
            } else {
                queue.addTableRow(this, dbTableRow);
            }
        }
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setUpdatingColumn(List<DBTableColumn> columns){
        this.updatingColumns = columns;
    }

    public List<DBTableColumn> getUpdatingColumns(){
        return updatingColumns;
    }

    /**
     * setUpdatingColumn must have been called first; names come out in the order of that list.
     */
    public List<String> getUpdatingColumnNames(){
        List<String> columns = new ArrayList<>();
        updatingColumns.stream().forEach(column -> {
            columns.add(column.name);
        });
        return columns;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public DBTableColumn getPkDBColumn() {
        return pkDBColumn;
    }

    /**
     * Fits a value to its column before storing. For a column with a maximum length, types whose
     * code lies from BIGINT up to but not including NCHAR become text through toString, and others
     * are cast to String. In DATABASE mode, text longer than the limit is cut and returned at
     * once, so a limit of 5 turns "abcdefgh" into "abcde". A failed cast is logged at INFO and the
     * value passes on unchanged.
     */
    public Object trimValue(String columnName, Object dbValue, ColumnDataType columnDataType) {
        if(columnMaxLengthMap.containsKey(columnName)) {
            int maxLength = columnMaxLengthMap.get(columnName);
            if(dbValue != null) {
                try {
                    String stringVal = (columnDataType.getColumnDataType() >= ColumnDataType.BIGINT.getColumnDataType()
                            && columnDataType.getColumnDataType() < ColumnDataType.NCHAR.getColumnDataType()) ? dbValue.toString() : (String) dbValue;
                    if (stringVal.length() > maxLength && (mode==Mode.DATABASE)) {
                        return stringVal.substring(0, maxLength);
                    }
                } catch (Exception e) {
                    CommonConstants.logger.log(Level.INFO,"",e);
                }
            }
        }

        // For a column with a precision, the value is parsed first if it is a String, then
        // returned as a String with that many decimals, so precision 2 turns "3.14159" into
        // "3.14". A parse or format failure is logged, and the original value is returned.
        if(columnPrecisionMap.containsKey(columnName)) {
            Integer precision = columnPrecisionMap.get(columnName);
            if(dbValue != null) {
                try {
                    return String.format(Locale.ENGLISH,"%." + precision + "f", dbValue instanceof String ? Double.parseDouble((String) dbValue) : dbValue);
                } catch (Exception e){
                    CommonConstants.logger.log(Level.INFO, "", e);
                }
            }
        }

        return dbValue;
    }

    /**
     * Free-form values per table in an untyped map; a missing key reads as null.
     */
    public void setProperty(String property, Object value) {
        this.properties.put(property,value);
    }

    public Object getProperty(String property){
        return this.properties.get(property);
    }
}

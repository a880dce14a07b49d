// Stand-in for the host's persistence layer: definition of one column of a table.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private static final java.util.concurrent.atomic.AtomicLong IDS = new java.util.concurrent.atomic.AtomicLong();

    /** Id of the definition, unique in this server. */
    private final long columnID = IDS.incrementAndGet();
    private String tableName;
    private String columnName;
    private String dataType = "CHAR";
    private int maxLength = -1;
    private int precision = -1;
    private boolean nullable = true;
    private boolean unique;
    private boolean key;
    private Object defaultValue;
    private String description;
    private UniqueValueGeneration uniqueValueGeneration;

    public ColumnDefinition() {
    }

    private boolean encrypted;

    /** True for a column whose values the database keeps encrypted. */
    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public long getColumnID() {
        return columnID;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /** CHAR, NCHAR, BIGINT, INTEGER, BOOLEAN, TIMESTAMP, DATETIME, DOUBLE, DECIMAL, BLOB, ... */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** The java.sql.Types code of the column's data type. */
    public int getSQLType() {
        switch (dataType == null ? "CHAR" : dataType.toUpperCase(java.util.Locale.ROOT)) {
            case "BIGINT":
                return java.sql.Types.BIGINT;
            case "INTEGER":
                return java.sql.Types.INTEGER;
            case "TINYINT":
                return java.sql.Types.TINYINT;
            case "BOOLEAN":
                return java.sql.Types.BOOLEAN;
            case "DOUBLE":
                return java.sql.Types.DOUBLE;
            case "FLOAT":
                return java.sql.Types.FLOAT;
            case "DECIMAL":
                return java.sql.Types.DECIMAL;
            case "DATE":
                return java.sql.Types.DATE;
            case "TIME":
                return java.sql.Types.TIME;
            case "DATETIME":
            case "TIMESTAMP":
                return java.sql.Types.TIMESTAMP;
            case "BLOB":
            case "SBLOB":
                return java.sql.Types.BLOB;
            case "NCHAR":
                return java.sql.Types.NVARCHAR;
            default:
                return java.sql.Types.VARCHAR;
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    /** Whether this column refers, through a foreign key of its table, to a column of the given table. */
    public boolean isChildOf(String masterTableName) {
        try {
            TableDefinition td = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableName);
            if (td == null) {
                return false;
            }
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (masterTableName.equalsIgnoreCase(fk.getMasterTableName())
                        && fk.childColumnNames().stream().anyMatch(c -> c.equalsIgnoreCase(columnName))) {
                    return true;
                }
            }
            return false;
        } catch (MetaDataException e) {
            return false;
        }
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + "." + columnName + " " + dataType + (maxLength > 0 ? "(" + maxLength + ")" : "");
    }
}

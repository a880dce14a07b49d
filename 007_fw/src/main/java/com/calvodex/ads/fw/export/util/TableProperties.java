/*
 * Holds the settings that JasperDesignUtil reads to build a table report: the parameter and
 * subdataset names, title text and size, table size, and an ordered list of column descriptions.
 * The constructor sets every scalar value, and setters can replace any of them later. The column
 * list starts empty and grows one entry at a time, and its insertion order becomes the table's
 * column order. Instances are mutable and carry no synchronization.
 */
package com.calvodex.ads.fw.export.util;

import java.util.ArrayList;

public class TableProperties {
    /**
     * Name under which the row data source is passed when filling; it is also embedded in the
     * table's $P{...} expression, so it has to be usable inside that expression.
     */
    private String designParameterName;
    /**
     * Used both as the subdataset's name and as the dataset name of the table's dataset run.
     */
    private String dataSetName;
    private Class designExpressionClass;
    private Class designParameterClass;
    private String headerText;
    private int headerHeight;
    private int headerWidth;
    private String headerFontName;
    private int tableHeight;
    private int tableWidth;
    
    public String getDesignParameterName() {
        return designParameterName;
    }
    
    public void setDesignParameterName(final String designParameterName) {
        this.designParameterName = designParameterName;
    }
    
    public String getDataSetName() {
        return dataSetName;
    }
    
    public void setDataSetName(final String dataSetName) {
        this.dataSetName = dataSetName;
    }
    
    public Class getDesignExpressionClass() {
        return designExpressionClass;
    }
    
    public void setDesignExpressionClass(final Class designExpressionClass) {
        this.designExpressionClass = designExpressionClass;
    }
    
    public Class getDesignParameterClass() {
        return designParameterClass;
    }
    
    public void setDesignParameterClass(final Class designParameterClass) {
        this.designParameterClass = designParameterClass;
    }
    
    public String getHeaderText() {
        return headerText;
    }
    
    public void setHeaderText(final String headerText) {
        this.headerText = headerText;
    }
    
    public int getHeaderHeight() {
        return headerHeight;
    }
    
    public void setHeaderHeight(final int headerHeight) {
        this.headerHeight = headerHeight;
    }
    
    public int getHeaderWidth() {
        return headerWidth;
    }
    
    public void setHeaderWidth(final int headerWidth) {
        this.headerWidth = headerWidth;
    }
    
    public String getHeaderFontName() {
        return headerFontName;
    }
    
    public void setHeaderFontName(final String headerFontName) {
        this.headerFontName = headerFontName;
    }
    
    public int getTableHeight() {
        return tableHeight;
    }
    
    public void setTableHeight(final int tableHeight) {
        this.tableHeight = tableHeight;
    }
    
    public int getTableWidth() {
        return tableWidth;
    }
    
    public void setTableWidth(final int tableWidth) {
        this.tableWidth = tableWidth;
    }
    
    /**
     * Returns the internal list itself, not a copy, so changes made through it alter this object's
     * columns.
     */
    public ArrayList<TableColumnProperties> getTableColumnPropertiesArrayList() {
        return tableColumnPropertiesArrayList;
    }
    
    /**
     * Appends a single column to the end of the list; duplicates are kept, but two columns with
     * the same field name make the design build throw JRException.
     */
    public void addTableColumnPropertiesArrayList(final TableColumnProperties tableColumnPropertiesArrayList) {
        this.tableColumnPropertiesArrayList.add(tableColumnPropertiesArrayList);
    }
    /**
     * Although declared after the methods, this initializer runs before the constructor body, so
     * the list is never null on a new instance.
     */
    private ArrayList<TableColumnProperties> tableColumnPropertiesArrayList = new ArrayList<TableColumnProperties>();
    
    /**
     * Takes every scalar setting in one call; the column list is not a parameter and stays empty
     * until columns are added.
     */
    public TableProperties(final String designParameterName, final String dataSetName, final Class designExpressionClass, final Class designParameterClass, final String headerText, final int headerHeight, final int headerWidth, final String headerFontName, final int tableHeight, final int tableWidth) {
        this.designParameterName = designParameterName;
        this.dataSetName = dataSetName;
        this.designExpressionClass = designExpressionClass;
        this.designParameterClass = designParameterClass;
        this.headerText = headerText;
        this.headerHeight = headerHeight;
        this.headerWidth = headerWidth;
        this.tableHeight = tableHeight;
        this.tableWidth = tableWidth;
        this.headerFontName = headerFontName;
    }
}

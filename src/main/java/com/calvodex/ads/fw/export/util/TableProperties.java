/*
 * Holds the settings that JasperDesignUtil.createTableJasperDesign reads to build a table report:
 * the parameter and subdataset names, the title text and size, the table size, and an ordered list
 * of column settings. The constructor sets every scalar value, and the column list starts empty.
 * Callers therefore add columns one at a time through addTableColumnPropertiesArrayList before
 * building the design.
 */
package com.calvodex.ads.fw.export.util;

import java.util.ArrayList;

public class TableProperties {

    private String designParameterName;
    private String dataSetName;
    private Class designExpressionClass;
    private Class designParameterClass;
    private String headerText;
    private int headerHeight, headerWidth;
    private int tableHeight, tableWidth;
    /**
     * The list is initialized here so it is never null, and the order of additions becomes the
     * table's left-to-right column order.
     */
    private ArrayList<TableColumnProperties> tableColumnPropertiesArrayList = new ArrayList<TableColumnProperties>();

    public String getDesignParameterName() {
        return designParameterName;
    }

    public void setDesignParameterName(String designParameterName) {
        this.designParameterName = designParameterName;
    }

    public String getDataSetName() {
        return dataSetName;
    }

    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    public Class getDesignExpressionClass() {
        return designExpressionClass;
    }

    public void setDesignExpressionClass(Class designExpressionClass) {
        this.designExpressionClass = designExpressionClass;
    }

    public Class getDesignParameterClass() {
        return designParameterClass;
    }

    public void setDesignParameterClass(Class designParameterClass) {
        this.designParameterClass = designParameterClass;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public int getHeaderWidth() {
        return headerWidth;
    }

    public void setHeaderWidth(int headerWidth) {
        this.headerWidth = headerWidth;
    }

    public int getTableHeight() {
        return tableHeight;
    }

    public void setTableHeight(int tableHeight) {
        this.tableHeight = tableHeight;
    }

    public int getTableWidth() {
        return tableWidth;
    }

    public void setTableWidth(int tableWidth) {
        this.tableWidth = tableWidth;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter the columns the design
     * will contain.
     */
    public ArrayList<TableColumnProperties> getTableColumnPropertiesArrayList() {
        return tableColumnPropertiesArrayList;
    }

    /**
     * Appends one column's settings at the end of the list, so that column becomes the rightmost
     * one added so far.
     */
    public void addTableColumnPropertiesArrayList(TableColumnProperties tableColumnPropertiesArrayList) {
        this.tableColumnPropertiesArrayList.add(tableColumnPropertiesArrayList);
    }

    /**
     * headerHeight and headerWidth size the title text, and tableHeight and tableWidth size the
     * table element. In each pair the height parameter comes before the width.
     */
    public TableProperties(String designParameterName, String dataSetName, Class designExpressionClass, Class designParameterClass, String headerText, int headerHeight, int headerWidth, int tableHeight, int tableWidth) {
        this.designParameterName = designParameterName;
        this.dataSetName = dataSetName;
        this.designExpressionClass = designExpressionClass;
        this.designParameterClass = designParameterClass;
        this.headerText = headerText;
        this.headerHeight = headerHeight;
        this.headerWidth = headerWidth;
        this.tableHeight = tableHeight;
        this.tableWidth = tableWidth;
    }
}

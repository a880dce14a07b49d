package com.calvodex.ads.fw.export.util;

/**
 * One column of a table drawn in a Jasper export: its size, header text, the data set field it
 * shows, the position of its header and detail text in their bands, and the field's value class.
 */
public class TableColumnProperties {

    private final int width;
    private final int height;
    private final String headerText;
    private final String dataSetFieldName;
    private final int xValue;
    private final int yValue;
    private final Class<?> dataTypeClass;

    public TableColumnProperties(int width, int height, String headerText, String dataSetFieldName, int xValue, int yValue,
            Class<?> dataTypeClass) {
        this.width = width;
        this.height = height;
        this.headerText = headerText;
        this.dataSetFieldName = dataSetFieldName;
        this.xValue = xValue;
        this.yValue = yValue;
        this.dataTypeClass = dataTypeClass;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getDataSetFieldName() {
        return dataSetFieldName;
    }

    public int getXValue() {
        return xValue;
    }

    public int getYValue() {
        return yValue;
    }

    public Class<?> getDataTypeClass() {
        return dataTypeClass;
    }
}

/*
 * Builds a JasperReports design in code that prints a titled table whose rows come from a
 * collection of maps supplied at fill time. createTableJasperDesign declares a report parameter of
 * type JRMapCollectionDataSource and a subdataset. It then adds one subdataset field and one table
 * column for each TableColumnProperties entry, calling createColumn to build each column's header
 * and detail cells. The table's dataset run reads that parameter, so the caller must fill the
 * design with the data source under the configured parameter name. Each map key must also equal a
 * column's field name.
 */
package com.calvodex.ads.fw.export.util;

import net.sf.jasperreports.components.table.DesignCell;
import net.sf.jasperreports.components.table.StandardColumn;
import net.sf.jasperreports.components.table.StandardTable;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.component.ComponentKey;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignComponentElement;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignDatasetRun;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;

public class JasperDesignUtil {

    public static JasperDesign createTableJasperDesign(TableProperties tableProperties) throws JRException {
        JasperDesign jasperDesign = new JasperDesign();
        jasperDesign.setName("TableReport");
        // The report has no main data source, so the detail band never prints.
        // ALL_SECTIONS_NO_DETAIL still renders the title and the summary, and the summary is where
        // the table is placed.
        jasperDesign.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);
        JRDesignParameter parameter = new JRDesignParameter();
        parameter.setValueClass(JRMapCollectionDataSource.class);
        parameter.setName(tableProperties.getDesignParameterName());
        jasperDesign.addParameter(parameter);

        String datasetName = tableProperties.getDataSetName();

        // Passing false makes this a subdataset rather than the main dataset. Its name must equal
        // the one the dataset run refers to below, which is why both use datasetName.
        JRDesignDataset subdataset = new JRDesignDataset(false);
        subdataset.setName(datasetName);

        JRDesignComponentElement tableElement = new JRDesignComponentElement(jasperDesign);
        tableElement.setX(0);
        tableElement.setY(0);
        tableElement.setWidth(tableProperties.getTableWidth());
        tableElement.setHeight(tableProperties.getTableHeight());

        // The namespace, prefix and name identify the built-in table component, so the engine can
        // resolve tableElement's component.
        ComponentKey componentKey = new ComponentKey("http://jasperreports.sourceforge.net/jasperreports/components", "c", "table");
        tableElement.setComponentKey(componentKey);

        StandardTable table = new StandardTable();
        JRDesignDatasetRun datasetRun = new JRDesignDatasetRun();
        datasetRun.setDatasetName(datasetName);

        JRDesignExpression jrDesignExpression = new JRDesignExpression();
        jrDesignExpression.setValueClass(JRMapCollectionDataSource.class);
        // For a parameter named tableData this builds $P{tableData}, so the table iterates over
        // the data source supplied in that parameter.
        jrDesignExpression.setText("$P{" + tableProperties.getDesignParameterName() + "}");
        datasetRun.setDataSourceExpression(jrDesignExpression);

        table.setDatasetRun(datasetRun);

        // Fields and columns are added in list order, so the list order fixes the table's
        // left-to-right column order. The field name and value class set here must match the $F
        // expression that createColumn builds for the same entry.
        for (TableColumnProperties tableColumnProperty : tableProperties.getTableColumnPropertiesArrayList()) {
            JRDesignField field = new JRDesignField();
            field.setName(tableColumnProperty.getDataSetFieldName());
            field.setValueClass(tableColumnProperty.getDataTypeClass());
            subdataset.addField(field);

            StandardColumn fieldColumn = createColumn(tableColumnProperty, jasperDesign);
            table.addColumn(fieldColumn);
        }

        jasperDesign.addDataset(subdataset);

        JRDesignBand band = new JRDesignBand();

        // The title band is 40 units tall and holds the bold header text at its top-left corner.
        band.setHeight(40);

        JRDesignStaticText headerElement = new JRDesignStaticText(jasperDesign);
        headerElement.setX(0);
        headerElement.setY(0);
        headerElement.setWidth(tableProperties.getHeaderWidth());
        headerElement.setHeight(tableProperties.getHeaderHeight());
        headerElement.setBold(true);
        headerElement.setFontSize(10);
        headerElement.setText(tableProperties.getHeaderText());
        band.addElement(headerElement);

        jasperDesign.setTitle(band);

        band = new JRDesignBand();
        band.setHeight(200);

        tableElement.setComponent(table);
        tableElement.setX(0);
        // The element's position is relative to the summary band, so the table starts 20 units
        // below the top of a band that is 200 units tall.
        tableElement.setY(20);
        band.addElement(tableElement);

        jasperDesign.setSummary(band);
        return jasperDesign;
    }

    private static StandardColumn createColumn(TableColumnProperties tableColumnProperties, JasperDesign jasperDesign) {
        StandardColumn column = new StandardColumn();
        // Header and detail cells share the column width and the entry's height. Their elements
        // sit at the entry's X and Y offsets within each cell.
        column.setWidth(tableColumnProperties.getWidth());

        //Header Value
        DesignCell header = new DesignCell();
        header.setDefaultStyleProvider(jasperDesign);
        // A 1-point pen on the cell's line box draws a border around each header cell. Detail
        // cells get the same border, which gives the table a grid.
        header.getLineBox().getPen().setLineWidth(1f);
        header.setHeight(tableColumnProperties.getHeight());
        JRDesignStaticText headerElement = new JRDesignStaticText(jasperDesign);
        headerElement.setX(tableColumnProperties.getXValue());
        headerElement.setY(tableColumnProperties.getYValue());
        headerElement.setWidth(tableColumnProperties.getWidth());
        headerElement.setHeight(tableColumnProperties.getHeight());
        headerElement.setBold(true);
        headerElement.setFontSize(12);
        headerElement.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
        headerElement.setText(tableColumnProperties.getHeaderText());

        header.addElement(headerElement);
        column.setColumnHeader(header);

        DesignCell detail = new DesignCell();
        detail.setDefaultStyleProvider(jasperDesign);
        detail.getLineBox().getPen().setLineWidth(1f);
        detail.setHeight(tableColumnProperties.getHeight());
        JRDesignTextField detailElement = new JRDesignTextField(jasperDesign);
        detailElement.setX(tableColumnProperties.getXValue());
        detailElement.setY(tableColumnProperties.getYValue());
        detailElement.setWidth(tableColumnProperties.getWidth());
        detailElement.setHeight(tableColumnProperties.getHeight());
        detailElement.setFontSize(10);
        // A long value wraps and makes the row taller instead of being cut off at the fixed cell
        // height.
        detailElement.setStretchWithOverflow(true);
        detailElement.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
        detailElement.setPadding(2);
        JRDesignExpression jrDesignExpression = new JRDesignExpression();
        jrDesignExpression.setValueClass(tableColumnProperties.getDataTypeClass());
        // For a field named userName this yields $F{userName}, which reads that key from the
        // current row's map.
        jrDesignExpression.setText("$F{" + tableColumnProperties.getDataSetFieldName() + "}");
        detailElement.setExpression(jrDesignExpression);

        detail.addElement(detailElement);
        column.setDetailCell(detail);
        return column;
    }

}

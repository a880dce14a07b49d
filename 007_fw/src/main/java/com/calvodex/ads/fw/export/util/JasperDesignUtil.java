/*
 * Builds an in-memory JasperReports design for a single-table report from a TableProperties
 * description. createTableJasperDesign declares a parameter that carries the rows as a
 * JRMapCollectionDataSource. It also declares a subdataset with one field per column, and a table
 * component whose dataset run reads that parameter. createColumn supplies each column's bordered
 * header and detail cells. The parts are linked by name, since expressions refer to the parameter,
 * the subdataset and each field, so every string in the properties must match its counterpart. The
 * title band holds a header line, and the column header band holds the table.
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
    public static JasperDesign createTableJasperDesign(final TableProperties tableProperties) throws JRException {
        final JasperDesign jasperDesign = new JasperDesign();
        jasperDesign.setName("TableReport");
        // The table sits in the column header band, not the detail band, and this mode still
        // prints every section except the detail when the main report has no rows, so the table
        // renders even though the main report gets no data source of its own.
        jasperDesign.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);
		
	final JRDesignParameter parameter = new JRDesignParameter();
        parameter.setValueClass(JRMapCollectionDataSource.class);
        parameter.setName(tableProperties.getDesignParameterName());
        // addParameter throws JRException on a duplicate name; the dataset run's expression below
        // refers to this parameter by the same name.
        jasperDesign.addParameter(parameter);
		
	final String datasetName = tableProperties.getDataSetName();
        // Passing false makes this a subdataset rather than the main dataset; it is registered
        // with the design only after the loop below has added its fields.
        final JRDesignDataset subdataset = new JRDesignDataset(false);
        subdataset.setName(datasetName);
		
	final JRDesignComponentElement tableElement = new JRDesignComponentElement(jasperDesign);
        tableElement.setX(0);
        tableElement.setY(0);
        tableElement.setWidth(tableProperties.getTableWidth());
        tableElement.setHeight(tableProperties.getTableHeight());
		
	final ComponentKey componentKey = new ComponentKey("http://jasperreports.sourceforge.net/jasperreports/components", "c", "table");
        tableElement.setComponentKey(componentKey);
		
	final StandardTable table = new StandardTable();
        final JRDesignDatasetRun datasetRun = new JRDesignDatasetRun();
        // The run locates its dataset by this name, the same value set on the subdataset above.
        datasetRun.setDatasetName(datasetName);
		
	final JRDesignExpression jrDesignExpression = new JRDesignExpression();
        jrDesignExpression.setValueClass(JRMapCollectionDataSource.class);
        // With a parameter name of TableData the text becomes $P{TableData}, so the table's rows
        // come from whatever data source the caller passes under that parameter when filling.
        jrDesignExpression.setText("$P{" + tableProperties.getDesignParameterName() + "}");
        datasetRun.setDataSourceExpression(jrDesignExpression);
        table.setDatasetRun(datasetRun);
		
	// Columns are added in list order, so the list order is the left-to-right order of the table;
	// each column also adds one field, and addField throws JRException if two columns share a
	// field name.
	for (final TableColumnProperties tableColumnProperty : tableProperties.getTableColumnPropertiesArrayList()) {
            final JRDesignField field = new JRDesignField();
            field.setName(tableColumnProperty.getDataSetFieldName());
            field.setValueClass(tableColumnProperty.getDataTypeClass());
            subdataset.addField(field);
			
	    final StandardColumn fieldColumn = createColumn(tableColumnProperty, jasperDesign);
                table.addColumn(fieldColumn);
        }
		
	// addDataset throws JRException if a dataset with this name is already in the design.
	jasperDesign.addDataset(subdataset);
		
        // The title band is fixed at 40 high, while the header text's height comes from the
        // properties on its own.
        JRDesignBand band = new JRDesignBand();
        band.setHeight(40);
		
        final JRDesignStaticText headerElement = new JRDesignStaticText(jasperDesign);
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
        // The position set earlier is replaced here: inside the 200-high column header band the
        // table starts 20 below the top, so a table height above 180 reaches past the band's
        // bottom edge.
        tableElement.setX(0);
        tableElement.setY(20);
        band.addElement(tableElement);
        jasperDesign.setColumnHeader(band);
		
	return jasperDesign;
    }
	
    /**
     * Builds one table column with two cells. The header cell holds the column title as bold,
     * centered 12-point static text, and the detail cell holds a 10-point text field that prints
     * the row's field value. Both cells share the column's height, get a 1.0 border and use the
     * design as their default style provider.
     */
    private static StandardColumn createColumn(final TableColumnProperties tableColumnProperties,final JasperDesign jasperDesign) {
        final StandardColumn column = new StandardColumn();
        column.setWidth(tableColumnProperties.getWidth());
        final DesignCell header = new DesignCell();
        header.setDefaultStyleProvider(jasperDesign);
        header.getLineBox().getPen().setLineWidth(1.0f);
        header.setHeight(tableColumnProperties.getHeight());
		
	final JRDesignStaticText headerElement = new JRDesignStaticText(jasperDesign);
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
		
	final DesignCell detail = new DesignCell();
        detail.setDefaultStyleProvider(jasperDesign);
        detail.getLineBox().getPen().setLineWidth(1.0f);
        detail.setHeight(tableColumnProperties.getHeight());
		
	final JRDesignTextField detailElement = new JRDesignTextField(jasperDesign);
        detailElement.setX(tableColumnProperties.getXValue());
        detailElement.setY(tableColumnProperties.getYValue());
        detailElement.setWidth(tableColumnProperties.getWidth());
        detailElement.setHeight(tableColumnProperties.getHeight());
        detailElement.setFontSize(10);
        // Stretch with overflow lets a detail row grow taller when a value does not fit, instead
        // of clipping it at the configured height.
        detailElement.setStretchWithOverflow(true);
        detailElement.setHorizontalAlignment(HorizontalAlignEnum.LEFT);
		
	final JRDesignExpression jrDesignExpression = new JRDesignExpression();
        // The value class matches the class given to the subdataset field of the same name, so for
        // a field named NAME the text $F{NAME} yields that type.
        jrDesignExpression.setValueClass(tableColumnProperties.getDataTypeClass());
        jrDesignExpression.setText("$F{" + tableColumnProperties.getDataSetFieldName() + "}");
        detailElement.setExpression(jrDesignExpression);
		
	detail.addElement(detailElement);
        column.setDetailCell(detail);
		
	return column;
    }
}

/*
 * Builds a JasperReports design for a two-column table of report names and counts, titled with the
 * given header or "Group Overview". When both image sizes are non-zero, a bordered image read from
 * the REPORT_IMAGE parameter and scaled to keep its shape becomes the page header. When criteria
 * text is given, it is placed at the top of the page header, in the same band as the image if one
 * was added, and the image is moved 15 down to leave room.
 */
package com.calvodex.ads.fw.compliance.export;

import com.calvodex.ads.fw.export.util.JasperDesignUtil;
import com.calvodex.ads.fw.export.util.TableColumnProperties;
import com.calvodex.ads.fw.export.util.TableProperties;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.ScaleImageEnum;

public class ComplianceJasperModel {

    public static JasperDesign getCategoryJasperDesign(String exportHeader, String criteriaStringForExport,
                                                int imageHeight, int imageWidth) throws JRException {

        String designParameterName = "RESPONSE_DATA";
        String dataSetName = "tableDataset";
        int tableWidth = 200;
        int tableHeight = 150;
        int headerWidth = 200;
        int headerHeight = 40;
        String exportHeaderText = (exportHeader != null) ? exportHeader : "Group Overview";
        // Both classes are JRMapCollectionDataSource, so the table rows are supplied as a
        // collection of maps.
        Class designParameterClass = JRMapCollectionDataSource.class;
        Class designExpressionClass = JRMapCollectionDataSource.class;

        TableProperties tableProperties = new TableProperties(designParameterName, dataSetName,
                designExpressionClass, designParameterClass, exportHeaderText, headerHeight, headerWidth,
                tableHeight, tableWidth);

        // Each row map supplies this column's value under the REPORT_NAME key.
        String fieldDataSetName = "REPORT_NAME";
        String nameColumnText = "REPORT NAME";
        int nameColumnWidth = 200;
        int nameColumnHeight = 20;
        int nameXValue = 0;
        int nameYValue = 0;
        Class nameClass = String.class;

        TableColumnProperties reportNameColumn = new TableColumnProperties(nameColumnWidth, nameColumnHeight,
                nameColumnText, fieldDataSetName, nameXValue, nameYValue, nameClass);

        String countFieldDataSetName = "COUNT";
        String countColumnText = "COUNT";
        int countColumnWidth = 200;
        int countColumnHeight = 20;
        int countXValue = 0;
        int countYValue = 0;
        // COUNT is declared as String, so this column is typed as text rather than a number.
        Class countClass = String.class;

        TableColumnProperties countNameColumn = new TableColumnProperties(countColumnWidth, countColumnHeight,
                countColumnText, countFieldDataSetName, countXValue, countYValue, countClass);

        tableProperties.addTableColumnPropertiesArrayList(reportNameColumn);
        tableProperties.addTableColumnPropertiesArrayList(countNameColumn);

        JasperDesign jasperDesign = JasperDesignUtil.createTableJasperDesign(tableProperties);
        // Passing 0 for either size leaves out the REPORT_IMAGE parameter and the image header
        // entirely.
        if (jasperDesign != null && imageHeight != 0 && imageWidth != 0) {

            JRDesignParameter parameter = new JRDesignParameter();
            parameter.setValueClass(java.awt.Image.class);
            parameter.setName("REPORT_IMAGE");
            String imageExpressionText = "$P{REPORT_IMAGE}";
            // The parameter has to be declared in the design for the $P{REPORT_IMAGE} expression
            // below to resolve when the report is filled.
            jasperDesign.addParameter(parameter);

            JRDesignExpression expression = new JRDesignExpression();
            expression.setText(imageExpressionText);
            expression.setValueClass(java.awt.Image.class);

            JRDesignBand imageBand = new JRDesignBand();
            // The band is 20 taller than the image, e.g. a 300-high image gives a 320 band, enough
            // for the image shifted to y = 15 (ending at 315).
            imageBand.setHeight(imageHeight + 20);

            JRDesignImage jrDesignImage = new JRDesignImage(jasperDesign);
            final float borderWidth = (float) 0.5;
            final java.awt.Color borderColor = java.awt.Color.BLACK;

            // All four sides get a 0.5-wide black pen, drawing a thin frame around the image.
            JRLineBox box = jrDesignImage.getLineBox();

            box.getLeftPen().setLineWidth(borderWidth);
            box.getLeftPen().setLineColor(borderColor);

            box.getRightPen().setLineWidth(borderWidth);
            box.getRightPen().setLineColor(borderColor);

            box.getBottomPen().setLineWidth(borderWidth);
            box.getBottomPen().setLineColor(borderColor);

            box.getTopPen().setLineWidth(borderWidth);
            box.getTopPen().setLineColor(borderColor);


            jrDesignImage.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
            jrDesignImage.setWidth(imageWidth);
            jrDesignImage.setHeight(imageHeight);
            jrDesignImage.setExpression(expression);
            jrDesignImage.setPrintWhenDetailOverflows(false);


            // Leave room above the image for the criteria text
            if (criteriaStringForExport != null && !criteriaStringForExport.trim().isEmpty()) {
                jrDesignImage.setX(0);
                jrDesignImage.setY(15);
            }

            imageBand.addElement(jrDesignImage);

            // The image band becomes the page header, replacing any header set before.
            jasperDesign.setPageHeader(imageBand);
        }

        // The text is added whenever it is non-null, even if blank, though the image is only
        // shifted for non-blank text.
        if (jasperDesign != null && criteriaStringForExport != null) {

            // After the image block ran, this is the image band, so text and image share one
            // header; with no header band yet, a new one is made.
            JRDesignBand band = (JRDesignBand)jasperDesign.getPageHeader();

            if (band == null) {
                band = new JRDesignBand();
            }

            // An empty band gets height 15 so the 10-high text fits; an image band already has
            // imageHeight + 20 and keeps it.
            if (band.getHeight() <= Integer.valueOf(0)) {
                band.setHeight(15);
            }

            JRDesignStaticText criteriaElement = new JRDesignStaticText(jasperDesign);
            criteriaElement.setX(0);
            criteriaElement.setY(0);
            // The text spans the table width at 0,0, above an image shifted to y = 15.
            criteriaElement.setWidth(tableProperties.getTableWidth());
            criteriaElement.setHeight(10);
            criteriaElement.setBold(false);
            criteriaElement.setFontSize(8);
            criteriaElement.setText(criteriaStringForExport);
            criteriaElement.setPrintWhenDetailOverflows(true);

            band.addElement(criteriaElement);
            jasperDesign.setPageHeader(band);
        }

        // If createTableJasperDesign gave null, both blocks above are skipped and null is
        // returned.
        return jasperDesign;
    }
}

/*
 * Builds a JasperReports design for a compliance category export. The design is a two-column table
 * of report names and counts, with an optional bordered chart image and an optional criteria line
 * in the page header. The table itself comes from JasperDesignUtil, driven by a TableProperties
 * holding two column descriptors. The image step and then the criteria step edit the returned
 * design's page header, so when both are present the criteria text lands in the image's band.
 * Column titles are localised from the I18N bundle when it loads.
 */
package com.calvodex.ads.fw.compliance.export;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.export.util.JasperDesignUtil;
import com.calvodex.ads.fw.export.util.TableColumnProperties;
import com.calvodex.ads.fw.export.util.TableProperties;

import java.awt.Color;
import java.awt.Image;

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

public class ComplianceJasperModel
{
    public static JasperDesign getCategoryJasperDesign(String exportHeader, String criteriaStringForExport, String fontName, int imageHeight, int imageWidth) throws JRException {
        // If the bundle lookup fails, the error is only printed; rb stays null and the column
        // titles below fall back to fixed English text.
        ADSResourceBundle rb = null;
        try {
            rb = I18N.getInstance().getBundle();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // The table reads its rows through a parameter of this name, whose class is set to
        // JRMapCollectionDataSource below. The column field names REPORT_NAME and COUNT are looked
        // up in each row map.
        String designParameterName = "RESPONSE_DATA";
        String dataSetName = "tableDataset";

		int tableWidth=200;
		int tableHeight=150;

        int headerWidth=200;
        int headerHeight=40;
        // A null font or header text falls back to these defaults; an empty string is kept as
        // given.
        String headerFontName=fontName!=null?fontName:"DejaVu Sans";
        String exportHeaderText=exportHeader!=null?exportHeader:"Group Overview";


        Class designParameterClass = JRMapCollectionDataSource.class;
        Class designExpressionClass = JRMapCollectionDataSource.class;

        TableProperties tableProperties = new TableProperties(designParameterName, dataSetName, designExpressionClass, designParameterClass, exportHeaderText, headerHeight, headerWidth, headerFontName, tableHeight, tableWidth);

        String fieldDataSetName = "REPORT_NAME";
        String nameColumnText = rb!=null?rb.getString("ads.compliance.report_name"):"REPORT NAME";

		int nameColumnWidth = 200;
		int nameColumnHeight = 20;
        int nameXValue = 0;
        int nameYValue = 0;
        Class nameClass = String.class;

        // Both columns are 200 wide, matching tableWidth, and 20 high. Both are declared with
        // String values, the count column included.
        TableColumnProperties reportNameColumn = new TableColumnProperties(nameColumnWidth, nameColumnHeight, nameColumnText, fieldDataSetName, nameXValue, nameYValue, nameClass);

        String countFieldDataSetName = "COUNT";
        String countColumnText = rb!=null?rb.getString("ads.compliance.graph.count"):"COUNT";
        int countColumnWidth = 200;
        int countColumnHeight = 20;
        int countXValue = 0;
        int countYValue = 0;
        Class countClass = String.class;

        TableColumnProperties countNameColumn = new TableColumnProperties(countColumnWidth, countColumnHeight, countColumnText, countFieldDataSetName, countXValue, countYValue, countClass);

        tableProperties.addTableColumnPropertiesArrayList(reportNameColumn);
		tableProperties.addTableColumnPropertiesArrayList(countNameColumn);

        // If this returns null, every later step is skipped and the null is returned as is.
        JasperDesign jasperDesign = JasperDesignUtil.createTableJasperDesign(tableProperties);

        // A zero in either image dimension skips the image entirely; the criteria step below then
        // builds its own header band.
        if (jasperDesign != null && imageHeight != 0 && imageWidth != 0) {
            JRDesignParameter parameter = new JRDesignParameter();
            parameter.setValueClass(Image.class);
            parameter.setName("REPORT_IMAGE");

            // The chart is supplied when filling the report, through a REPORT_IMAGE parameter of
            // type java.awt.Image.
            String imageExpressionText = "$P{REPORT_IMAGE}";
            jasperDesign.addParameter(parameter);

            JRDesignExpression expression = new JRDesignExpression();
            expression.setText(imageExpressionText);
            expression.setValueClass(Image.class);

            //Band for the image, with room for the criteria text above it
            JRDesignBand SBand = new JRDesignBand();
            // The 20 extra units leave room above the image for the criteria line. For imageHeight
            // 300 the band is 320, and with criteria text the image occupies 15 to 315.
            SBand.setHeight(imageHeight + 20);

            //create the Image element
            JRDesignImage jrDesignImage = new JRDesignImage(jasperDesign);
            float borderWidth = 0.5F;
            Color borderColor = Color.BLACK;
            JRLineBox box = jrDesignImage.getLineBox();
            box.getLeftPen().setLineWidth(borderWidth);
            box.getLeftPen().setLineColor(borderColor);
            box.getRightPen().setLineWidth(borderWidth);
            box.getRightPen().setLineColor(borderColor);
            box.getBottomPen().setLineWidth(borderWidth);
            box.getBottomPen().setLineColor(borderColor);
            box.getTopPen().setLineWidth(borderWidth);
            box.getTopPen().setLineColor(borderColor);
            // RETAIN_SHAPE scales the image to fit its box while keeping its aspect ratio.
            jrDesignImage.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
            jrDesignImage.setWidth(imageWidth);
            jrDesignImage.setHeight(imageHeight);
            jrDesignImage.setExpression(expression);

            jrDesignImage.setPrintWhenDetailOverflows(false);
            // The image moves down 15 units, below the 10-high criteria text at y 0, only for
            // non-blank criteria. With blank or null criteria it keeps its default position.
            if(criteriaStringForExport != null && !criteriaStringForExport.trim().isEmpty())
            {
                jrDesignImage.setX(0);
                jrDesignImage.setY(15);
            }

            SBand.addElement(jrDesignImage);
            jasperDesign.setPageHeader(SBand);
        }

        // Runs for any non-null criteria, even a blank one, and reuses the image band when one was
        // set above.
        if (jasperDesign != null && criteriaStringForExport != null)
        {
            JRDesignBand band = (JRDesignBand) jasperDesign.getPageHeader();

            // Without an image there is no header band yet, so a fresh one is made. It gets height
            // 15, enough for the 10-high text.
            if(band==null){band = new JRDesignBand();}
            if(band.getHeight()<=0){band.setHeight(15);}

            JRDesignStaticText criteriaElement = new JRDesignStaticText(jasperDesign);
            criteriaElement.setX(0);
            criteriaElement.setY(0);
            // The text spans the table width and uses the table header's font at size 8.
            criteriaElement.setWidth(tableProperties.getTableWidth());
            criteriaElement.setHeight(10);
            criteriaElement.setBold(false);
            criteriaElement.setFontSize(8);
            criteriaElement.setFontName(tableProperties.getHeaderFontName());
            criteriaElement.setText(criteriaStringForExport);

            // Unlike the image, the criteria text is marked to be printed again when the detail
            // overflows.
            criteriaElement.setPrintWhenDetailOverflows(true);

            band.addElement(criteriaElement);
            jasperDesign.setPageHeader(band);
        }

        return jasperDesign;
    }
}

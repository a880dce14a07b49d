package com.calvodex.o365.server.export;

import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.json.JSONObject;

/**
 * Builds the parts of the PDF export design: column widths, the column header and detail bands
 * (one field COLUMN_n per export column, filled by ReportJRDataSource), fonts for the export
 * language, and the chart and logo images.
 */
public class JRDesignUtil {

    /** Language of the product's default locale; CJK exports use a larger width per character. */
    public static String report_export_font = ProductHandler.getProductDefaultLocale().split("_")[0];

    /** Field name of the export column at this position. */
    public static final String FIELD_PREFIX = "COLUMN_";

    private static final int MIN_COLUMN_WIDTH = 50;
    private static final int MAX_COLUMN_WIDTH = 300;
    private static final int COLUMN_PADDING = 5;
    private static final int ROW_HEIGHT = 20;

    /** Width taken by this many characters in this font size (0.6 of the size per character). */
    public static int getWidthForLength(int length, int fontSize) {
        return (int) Math.ceil(length * fontSize * 0.6);
    }

    /**
     * Width of each column, by position: the longest of its header and values, kept between 50
     * and 300.
     */
    public static LinkedHashMap<Integer, Integer> calculateWidth(List<ReportExporter.ExportColumn> exportColumns, int fontSize, ArrayList<String[]> values) {
        LinkedHashMap<Integer, Integer> colIndexVsWidth = new LinkedHashMap<>();
        for (int i = 0; i < exportColumns.size(); i++) {
            String header = exportColumns.get(i).columnDisplayName;
            int maxLength = header == null ? 0 : header.length();
            for (String[] row : values) {
                if (i < row.length && row[i] != null && row[i].length() > maxLength) {
                    maxLength = row[i].length();
                }
            }
            int width = getWidthForLength(maxLength, fontSize);
            colIndexVsWidth.put(i, Math.max(MIN_COLUMN_WIDTH, Math.min(MAX_COLUMN_WIDTH, width)));
        }
        return colIndexVsWidth;
    }

    public static int calculateTotalWidth(Map<Integer, Integer> colIndexVsWidth) {
        int total = 0;
        for (Integer width : colIndexVsWidth.values()) {
            total += width;
        }
        return total;
    }

    /** The text broken at spaces (or inside a word longer than a line) into lines fitting the width. */
    public static List<String> splitStrings(String text, int width, int fontSize) {
        List<String> lines = new ArrayList<>();
        int charsPerLine = Math.max(1, (int) (width / (fontSize * 0.6)));
        StringBuilder line = new StringBuilder();
        for (String word : (text == null ? "" : text).split(" ")) {
            while (word.length() > charsPerLine) {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                lines.add(word.substring(0, charsPerLine));
                word = word.substring(charsPerLine);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > charsPerLine) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0 || lines.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * A report font whose PDF font and encoding can show the language: Japanese, Chinese and
     * Korean use the Asian PDF fonts, Polish and Turkish their code pages, others Helvetica.
     */
    public static JRDesignReportFont getJRDesignReportFont(String name, String fontName, int size, boolean bold, boolean isDefault, String lang) {
        String pdfFont = "Helvetica";
        String pdfEncoding = "Cp1252";
        if ("ja".equals(lang)) {
            pdfFont = "KozMinPro-Regular";
            pdfEncoding = "UniJIS-UCS2-H";
        } else if ("zh".equals(lang)) {
            pdfFont = "STSong-Light";
            pdfEncoding = "UniGB-UCS2-H";
        } else if ("ko".equals(lang)) {
            pdfFont = "HYGoThic-Medium";
            pdfEncoding = "UniKS-UCS2-H";
        } else if ("pl".equals(lang)) {
            pdfEncoding = "Cp1250";
        } else if ("tr".equals(lang)) {
            pdfEncoding = "Cp1254";
        }
        JRDesignReportFont font = new JRDesignReportFont();
        font.setName(name);
        font.setDefault(isDefault);
        font.setFontName(fontName);
        font.setFontSize(size);
        font.setBold(bold);
        font.setPdfFontName(pdfFont);
        font.setPdfEncoding(pdfEncoding);
        font.setPdfEmbedded(false);
        return font;
    }

    public static JRDesignStaticText getJRDesignStaticText(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign) {
        JRDesignStaticText staticText = new JRDesignStaticText();
        staticText.setX(x);
        staticText.setY(y);
        staticText.setWidth(width);
        staticText.setHeight(height);
        staticText.setMode((byte) 1);
        staticText.setPositionType((byte) 2);
        if (font != null) {
            staticText.setFont(font);
        }
        if (hAlign >= 0) {
            staticText.setHorizontalAlignment(hAlign);
        }
        if (vAlign >= 0) {
            staticText.setVerticalAlignment(vAlign);
        }
        if (backColor != null) {
            staticText.setBackcolor(backColor);
        }
        if (foreColor != null) {
            staticText.setForecolor(foreColor);
        }
        return staticText;
    }

    public static JRDesignTextField getJRDesignTextField(int x, int y, int width, int height, JRDesignReportFont font, Color backColor, Color foreColor, byte hAlign, byte vAlign, boolean isStretch) {
        JRDesignTextField textField = new JRDesignTextField();
        textField.setBlankWhenNull(true);
        textField.setX(x);
        textField.setY(y);
        textField.setWidth(width);
        textField.setHeight(height);
        textField.setMode((byte) 1);
        textField.setStretchWithOverflow(true);
        if (isStretch) {
            textField.setStretchType((byte) 1);
        }
        textField.setPositionType((byte) 2);
        if (font != null) {
            textField.setFont(font);
        }
        if (hAlign >= 0) {
            textField.setHorizontalAlignment(hAlign);
        }
        if (vAlign >= 0) {
            textField.setVerticalAlignment(vAlign);
        }
        if (backColor != null) {
            textField.setBackcolor(backColor);
        }
        if (foreColor != null) {
            textField.setForecolor(foreColor);
        }
        return textField;
    }

    /** Sets the text field's expression (e.g. $P{name} or $F{name}), of String value. */
    public static void setText(JRDesignTextField textField, String expressionText) {
        JRDesignExpression expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        expression.setText(expressionText);
        textField.setExpression(expression);
    }

    /**
     * Adds one column per export column, in order and with the widths given: its display name in
     * the column header band and its field COLUMN_n in the detail band, each padded by 5 on both
     * sides.
     */
    public static void fillBand(LinkedHashMap<Integer, Integer> colIndexVsWidth, JasperDesign jasperDesign, JRDesignBand columnHeaderBand, JRDesignBand detailBand, ReportExporter.ExportConfig exporter) throws JRException {
        String lang = exporter.getResourceBundle().getLocale().getLanguage();
        int fontSize = "en".equalsIgnoreCase(report_export_font) ? 9 : 12;
        JRDesignReportFont headerFont = getJRDesignReportFont("Arial_bold", "Verdana", fontSize, true, false, lang);
        JRDesignReportFont detailFont = getJRDesignReportFont("Arial_normal", "Verdana", fontSize, false, false, lang);
        int x = 0;
        for (int i = 0; i < exporter.exportColumns.size(); i++) {
            Integer width = colIndexVsWidth.get(i);
            int columnWidth = (width == null ? MIN_COLUMN_WIDTH : width) + (2 * COLUMN_PADDING);

            JRDesignField field = new JRDesignField();
            field.setName(FIELD_PREFIX + i);
            field.setValueClass(String.class);
            jasperDesign.addField(field);

            JRDesignStaticText header = getJRDesignStaticText(x, 0, columnWidth, ROW_HEIGHT, headerFont, new Color(230, 230, 230), Color.BLACK, (byte) 1, (byte) 2);
            header.setText(exporter.exportColumns.get(i).columnDisplayName);
            columnHeaderBand.addElement(header);

            JRDesignTextField value = getJRDesignTextField(x, 0, columnWidth, ROW_HEIGHT, detailFont, Color.WHITE, Color.BLACK, (byte) 1, (byte) 2, true);
            setText(value, "$F{" + FIELD_PREFIX + i + "}");
            detailBand.addElement(value);

            x += columnWidth;
        }
        columnHeaderBand.setHeight(Math.max(columnHeaderBand.getHeight(), ROW_HEIGHT));
        detailBand.setHeight(Math.max(detailBand.getHeight(), ROW_HEIGHT));
    }

    /**
     * Writes the chart SVG as a PNG file in the product's temp folder and returns its path; null
     * when there is no chart or it cannot be drawn. The caller deletes the file.
     */
    public static String exportSVGAsImage(String svg) {
        if (svg == null || svg.isEmpty()) {
            return null;
        }
        File imageFile = new File(ProductHandler.MMP_TMP_DIR, "chart_" + UUID.randomUUID() + ".png");
        try {
            imageFile.getParentFile().mkdirs();
            try (StringReader reader = new StringReader(svg); OutputStream output = new FileOutputStream(imageFile)) {
                PNGTranscoder transcoder = new PNGTranscoder();
                transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.FALSE);
                transcoder.transcode(new TranscoderInput(reader), new TranscoderOutput(output));
            }
            return imageFile.getCanonicalPath();
        } catch (Exception e) {
            CommonConstants.logger.log(Level.INFO, "JRDesignUtil - unable to draw the chart for export", e);
            imageFile.delete();
            return null;
        }
    }

    /** The file's content in Base64. */
    public static String getBase64Image(String path) throws java.io.IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
    }

    /**
     * The logo the user set for reports (REPORTS_LOGO_PATH), else the user's logo (LOGO_PATH), as
     * a path under the web application; null when the user set none.
     */
    public static String getLogoPath(Long userId) {
        JSONObject settings = PersonalizeHandler.getUserPersonalizedSettings(userId);
        if (settings == null) {
            return null;
        }
        if (settings.optString("REPORTS_LOGO_PATH", "").length() > 0) {
            return settings.optString("REPORTS_LOGO_PATH");
        }
        if (settings.optString("LOGO_PATH", "").length() > 0) {
            return settings.optString("LOGO_PATH");
        }
        return null;
    }
}

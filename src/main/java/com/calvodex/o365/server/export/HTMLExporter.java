/*
 * Writes an exported report as a single HTML file, opening it in onStart and finishing it in
 * onComplete. onStart creates the writers, writes the document head and optional logo, and then
 * builds a Table or Mail handler according to the export's structure type. Each onNext call is
 * forwarded to that handler, which appends rows or mail content to the shared BufferedWriter.
 * Table splits rows into pages with a shared row counter and page counter. Chart SVG and mail HTML
 * pass through Jsoup safelists, while titles, properties, headers and cell values are
 * HTML-escaped.
 */
package com.calvodex.o365.server.export;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class HTMLExporter extends ReportExporter {
    private FileWriter fw;
    private BufferedWriter bw;
    /**
     * Counts data rows across every page. It drives the 25-row page split and the empty-report
     * check.
     */
    private int rowItr = 0;
    /**
     * Counts the page markers written so far. While it is still zero, openTable knows it is the
     * first table and skips the logo that openHtml already wrote.
     */
    private int pageNumber = 0;
    /**
     * Holds the base64 logo produced in openHtml so that later pages can repeat it without reading
     * the image again.
     */
    private String logoContent = null;
    private ADSResourceBundle rb;
    private  ReportExporter.StructureHandlerImpl structureHandler;
    public  class Table extends ReportExporter.StructureHandlerImpl {
        private boolean isTableOpen = false;
        /**
         * The constructor writes output, so bw must already exist when it runs. The title,
         * properties and chart come before the first table and are written only once.
         */
        Table () throws Exception{
            super();
            writeTitle();
            writeProperties();
            drawChart();
            openTable();
            writeHeader();
        }

        @Override
        public void onNext(Object[] values) throws Exception {
            // After a page break the table is closed, so the next row reopens it and repeats the
            // header. For example, row 26 starts page 2 with a fresh header.
            if(!isTableOpen) {
                openTable();
                writeHeader();
            }
            String[] customValues = handleData(values);
            bw.write("<tr>");
            // Loops over exportColumns.size() instead of the array length, so handleData has to
            // return at least one value per export column.
            for (int i = 0; i < exportColumns.size(); i++) {
                bw.write(getWrappedContent("td", StringEscapeUtils.escapeHtml4(customValues[i])));
            }
            bw.write("</tr>");
            rowItr++;
            // Every 25 rows the table is closed and a page number is written
            if(rowItr%25==0) {
                closeTable();
                setPageNumber();
            }
        }

        @Override
        public void onComplete() throws Exception {
            // With 0 rows the table opened by the constructor is still open, so it is closed and
            // page 1 is written before the no-data notice. With exactly 50 rows the table was
            // already closed at row 50, so no extra marker is added.
            if(isTableOpen) {
                closeTable();
                setPageNumber();
            }
            if(rowItr==0) {
                exporter.markEmpty();
                bw.write("<div style=\"text-align:center;float: left;width: 100%;padding-top: 30px;\"><h3>"+exporter.getResourceBundle().getString("o365.charts.no_data_available")+"</h3></div><br>"); // No I18N
            }
        }

        private void openTable() throws IOException, DataAccessException, JSONException {
            // Skipped on the first table, because openHtml already placed the logo at the top. If
            // no base64 content was stored, an empty logo-class div is written instead.
            if(!exporter.isLogoExcludedInAllHeader() && exporter.getLogoPath() != null && pageNumber!=0) {
                if (logoContent != null) {
                    bw.write("<img src=\"data:image/bmp;base64," + logoContent + "\" width=\"220\" height=\"50\" >"); // No I18N
                } else {
                    bw.write("<div class=\"logo\" style=\"float:none;width:250px;height:50px;background-repeat: no-repeat;background-size: contain;\"></div>");
                }
            }
            // The style block is written again every time a table opens, once per page.
            bw.write("<style>table{display: table; border-collapse: separate; border-spacing: 2px; border-color: grey; border-collapse: collapse; border-spacing: 0; width: 96%; margin:2%; max-width: 96%; margin-bottom: 18px; } th{background: #4d5c64; color: #fff; font-weight: 400; border-width: 0!important; text-align: left; padding:5.5px 10px; line-height: 1.6; vertical-align: top; } td {padding:5.5px 10px; line-height: 1.6; border-bottom: 1px solid #ddd; }</style>");
            bw.write("<table>"); // No I18N
            isTableOpen = true;
        }

        private void writeHeader() throws IOException {
            bw.write("<tr style= \"white-space:nowrap;\">");
            for (ExportColumn exportColumn : exportColumns) {
                bw.write(getWrappedContent("th", StringEscapeUtils.escapeHtml4(exportColumn.columnDisplayName)));
            }
            bw.write("</tr>");
        }

        private void closeTable() throws IOException {
            bw.write("</table>");
            isTableOpen = false;
        }
    }

    public class Mail  extends ReportExporter.StructureHandlerImpl {
        Mail(){
            super();
        }

        @Override
        public void onNext(Object[] values) throws Exception {
            // Expects values[0] to be a JSONObject, and any other type fails the cast. Each call
            // writes its own title and properties block, so several calls repeat them.
            onNext((JSONObject)values[0]);
        }

        public void onNext(JSONObject data) throws Exception {
            writeTitle();
            writeProperties();
            bw.write("<div style=\"margin-left:3%\">");
            // Missing keys become empty strings, and cleanMailContent then writes nothing for
            // them.
            bw.write(cleanMailContent(data.optString("HTML_HEADERS","")));
            bw.write(cleanMailContent(data.optString("HTML_BODY","")));
            bw.write(cleanMailContent(data.optString("HTML_ATTACHMENTS","")));
            bw.write("</div>");
        }

        @Override
        public void onComplete() throws Exception {
            // In print mode, links in the mail content are disabled
            if(exporter.print) {
                bw.write("<script>\n" + "var anchors = document.getElementsByTagName(\"a\");\n" + "for (var i in anchors) {\n" + "if(anchors[i]){\n" + "try{ anchors[i].onclick = function () {return false;}; } \n" + "catch (err) {}}\n" + "}\n" + "</script>"); // No I18N
            }
        }
    }

    @Override
    public void onStart(ExportConfig exporter) throws Exception {
        super.onStart(exporter);
        // The writers are created before openHtml and before the handler is built, because both
        // write through bw right away.
        fw = new FileWriter(resultfile.getAbsoluteFile());  // No I18N
        bw = new BufferedWriter(fw);
        rb = exporter.getResourceBundle();
        openHtml();
        switch (exporter.structureType) {
            case "TABLE":
                structureHandler = new Table();
                break;
            case "MAIL":
                structureHandler = new Mail();
                break;
            // Any other structure type falls back to the table layout.
            default:
                structureHandler = new Table();
        }
    }

    private void drawChart() throws Exception {
        String chartSVG = exporter.getChartSVG();
        if (chartSVG != null) {
            // Rewrites certain character sequences and the two rgba fills to none. It also renames
            // clip-path url attributes to clip-path-dummy, which is not on the safelist, so
            // Jsoup.clean drops them.
            chartSVG = chartSVG.replace("\u00e2\u0080\u00a6", "...").replace("rgba(249, 249, 249, .85)", "none").replace("rgba(192,192,192,0.0001)", "none").replace("clip-path=\"url(", "clip-path-dummy=\"url(").replace("clip-path='url(", "clip-path-dummy='url(").replace("\u00e2\u0080", "");
            bw.write("<div style=\"width:auto;height: 300px;margin:0 auto;text-align:center ;float:none\" align=\"middle\" class=\"chart\">" + cleanSVG(chartSVG) + "</div>"); // No I18N
        }
    }


    private String cleanSVG(String chartSVG) {
        // Starts from the relaxed safelist and adds SVG container tags and attributes. Tags and
        // attributes not on the list are removed by Jsoup.clean.
        Safelist svgSafeList = Safelist.relaxed();
        svgSafeList.addTags("clippath", "defs", "desc", "g", "title").addAttributes("path", "d").addAttributes("rect", "rx", "ry").addAttributes("svg", "version", "xmlns", "viewBox").addAttributes("text", "dx", "dy", "text-anchor").addAttributes("tspan", "dx", "dy").addAttributes(":all", "id","class", "style", "display", "height", "width", "x", "y", "color", "fill", "clip-path", "clip-rule", "color", "display", "fill", "fill-opacity", "fill-rule", "opacity", "shape-rendering", "stroke", "stroke-dasharray", "stroke-dashoffset", "stroke-linecap", "stroke-linejoin", "stroke-miterlimit", "stroke-opacity", "stroke-width", "transform", "visibility", "tabindex");

        return Jsoup.clean(chartSVG, svgSafeList);
    }


    private String cleanMailContent(String content) {
        // Returns early for null or empty content, so no safelist is built for blank mail parts.
        if (content == null || content.isEmpty()) {
            return "";
        }
        // Adds style and class on every tag to the relaxed safelist so that mail formatting
        // survives cleaning.
        Safelist mailSafeList = Safelist.relaxed().addAttributes(":all", "style", "class");
        return Jsoup.clean(content, mailSafeList);
    }


    private void writeProperties() throws IOException {
        // Writes nothing when the map is null or empty. Otherwise each entry becomes an escaped
        // dt/dd pair.
        if (exporter.headerProperties != null && !exporter.headerProperties.isEmpty()) {
            bw.write("<div>");
            bw.write("<dl>"); // No I18N
            for (Map.Entry<String, String> stringStringEntry : exporter.headerProperties.entrySet()) {
                bw.write("<dt>" + StringEscapeUtils.escapeHtml4(stringStringEntry.getKey()) + " :</dt>"); // No I18N
                bw.write("<dd>" + StringEscapeUtils.escapeHtml4(stringStringEntry.getValue()) + "</dd>"); // No I18N
            }
            bw.write("</dl>");
            bw.write("</div>");
        }
    }

    private void writeTitle() throws IOException {
        bw.write("<p class=\"title\">" + StringEscapeUtils.escapeHtml4(exporter.title) + "</p><br>");
    }

    private void openHtml() throws IOException, DataAccessException, JSONException {
        StringBuilder style = new StringBuilder();
        style.append(" body {font-family: \"Verdana\", Helvetica Neue, Helvetica, Arial, sans-serif !important; line-height: 1.42857143 !important; color: #000 !important; font-size: 12px !important; background-color: #fff !important; width: 100% !important; } ");
        style.append(".page{text-align: center; } ");
        style.append(".title{text-align: center; font-weight:bold; font-size: 15px; } ");
        style.append("dt, dd {font-size: 13px; margin-left: 3%; margin-bottom: 10px; } ");
        style.append("dt { float: left; clear: left; font-weight: bold; width: 15%;} ");
        style.append("dd { float: left;max-width: 75%; word-break: break-all; } ");
        style.append(".logo{clear: both; float: left; display: block; position: relative; margin:1% 1% 1% 2%;width:200px} ");
        style.append(".chart{clear: both;float: left;display: block;position: relative; margin: 1% 1% 1% 2%; width: 200px;}");

        bw.write("<!DOCTYPE html> <html lang=\"en\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"> <title>"+rb.getString("o365.jsp.title.o365managerplus")+"</title> <link rel=\"icon\" type=\"image/x-icon\" href=\"../../../webclient/images/o365-favicon.ico\"> <style>" + style + "</style> </head> <body>");
        if(exporter.getLogoPath() != null) {
            // The image path is the install location plus the webapp directory plus the configured
            // logo path.
            logoContent=JRDesignUtil.getBase64Image(ProductHandler.INSTALL_LOCATION + ProductHandler.getRelativeWebappDirectory() + exporter.getLogoPath());
            bw.write("<img src=\"data:image/bmp;base64,"+ logoContent +"\" width=\"220\" height=\"50\" >"); // No I18N
        }
    }


    @Override
    public void onNext(Object[] values) throws Exception {
        structureHandler.onNext(values);
    }


    @Override
    public void onComplete() throws Exception {
        // Runs the base class completion first, then lets the handler close its table or add its
        // script, and only then writes the closing tags. bw is handed to safeClose after all
        // markup is written.
        super.onComplete();
        structureHandler.onComplete();
        closeHtml();
        safeClose(bw);
    }

    private void setPageNumber() throws IOException {
        // Looks up the label in HDTAuthHandler's default bundle, not in the rb field set in
        // onStart.
        setPageNumber(HDTAuthHandler.getDefaultADSResourceBundle());
    }

    private void setPageNumber(final ADSResourceBundle rb) throws IOException {
        // Increments before writing, so the first marker shows 1. The result is the label followed
        // directly by the number inside a p element with class page.
        bw.write(getWrappedContent("p",rb.getString("o365.common.text.page")+Integer.toString(++pageNumber),new HashMap<String, String>(){{put("class","page");}}));
    }

    public String getWrappedContent(String tag,String content) {
        return "<"+ tag + ">"+content +"</"+tag+">";
    }

    /**
     * For example, tag p, content x and {class=page} give <p class="page">x</p>. A null or empty
     * map falls back to the plain form, and keys and values are written exactly as given.
     */
    public String getWrappedContent(String tag,String content,Map<String,String> properties){
        StringBuilder sb = new StringBuilder();
        if(properties == null || properties.isEmpty()){
            return getWrappedContent(tag,content);
        }
        sb.append("<").append(tag);
        for (Map.Entry<String, String> stringStringEntry : properties.entrySet()) {
            sb.append(" ");
            sb.append(stringStringEntry.getKey()).append("=\"");
            sb.append(stringStringEntry.getValue()).append("\"");
        }
        sb.append(">");
        sb.append(content);
        sb.append("</").append(tag).append(">");
        return sb.toString();
    }

    private void closeHtml() throws IOException {
        bw.write("</body></html>");
    }
}

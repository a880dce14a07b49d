/*
 * Streams a report export into one HTML file by sending SAX events through a JAXP
 * TransformerHandler whose identity transform writes them to a UTF-8 writer. The first export call
 * (fillSummaryReport, exportReport or exportWFRequestReport) opens the file named in the input map
 * and writes the doctype, a head with the loaded CSS, the body and a wrapper div. Later calls
 * append tables to that same open body. mergeFiles then closes the wrapper, body and html, can
 * pass the file on, and clears isInitialized. The handler, writer, htmlType and the header and
 * summary flags are instance state shared by all these calls, so one instance builds one document
 * at a time.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowClientUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Each instance holds one open document between the lazy initWriter call and mergeFiles. The
 * workflow methods at the end add a request status band, a task summary page with links, and one
 * anchored section per task.
 */
public class ADMPHtmlExport extends ADMPExport {
	/**
	 * Used for both the transformer's ENCODING property and the OutputStreamWriter, so the bytes
	 * match the declared encoding; the meta charset written in initWriter is a separate literal.
	 */
	private String encoding = "UTF-8";
	/**
	 * Opened in setInputParams and wrapped by writer in initWriter; it is closed only through
	 * writer.close() in mergeFiles.
	 */
	FileOutputStream fos = null;
	OutputStreamWriter writer = null;
	StreamResult streamResult = null;
	SAXTransformerFactory saxFactory = null;
	TransformerHandler tHandler = null;
	/**
	 * True means the next table gets a header row. The table methods clear it after writing a
	 * header and set it again when serialNo is 1; fillSummaryReport also sets it after each table,
	 * so later batches of one run have an empty thead.
	 */
	private boolean shouldAddTableHeader = true;
	/**
	 * Set by initWriter and cleared by mergeFiles; each public export method checks it to open the
	 * file and the document only once.
	 */
	private boolean isInitialized = false;
	/**
	 * Set from showSerialNumber in setInputParams; when true, every table gets a leading
	 * serial-number column.
	 */
	private boolean showSerialNo;
	/**
	 * True only while fillSummaryReport runs, so exportReport leaves out the per-table
	 * HEADER_PARAMS band for summary tables.
	 */
	private boolean summaryPage = false;
	/**
	 * Returned by exportReport and exportWFRequestReport. It starts at 1, and once
	 * fillSummaryReport has run it stays 0 on this instance, because no shown code sets it back.
	 */
	private int summaryReportAdded = 1;
	/**
	 * Empty until initWriter copies attachmentType. When it equals "inlinehtml", ignoring case,
	 * the logo comes from an encoded string and tables get border attributes instead of a CSS
	 * class.
	 */
	private String htmlType="";

	public ADMPHtmlExport() {
		// Used as the file extension by getTempFileName, getSummaryFileName and the name passed to
		// saveExportedFile in mergeFiles.
		this.EXPORT_TYPE = "html";
	}

	/**
	 * Runs last in initWriter, inside body. It opens the wrapper div, then writes the optional
	 * logo, the workflow status band and the summary header band, in that order.
	 */
	@Override
	public void addLogoAndTitle(Map inputParams) {
		try {
			AttributesImpl divAttr = new AttributesImpl();
			divAttr.addAttribute("", "", "class", "", "export-wrapper");
			// Every later element nests inside this div, so mergeFiles must close one div before
			// it closes body.
			tHandler.startElement("", "", "div", divAttr);
			//wrapper div start, closed in mergeFiles
			boolean showLogo = inputParams.get("showLogo") != null ? (Boolean) inputParams
					.get("showLogo") : true;
			// showLogo defaults to true when the key is absent; a non-Boolean value fails the cast
			// and is caught below.
			if (showLogo) {
				divAttr = new AttributesImpl();
				divAttr.addAttribute("", "", "class", "", "export-logo");
				tHandler.startElement("", "", "div", divAttr);
				//div start
				AttributesImpl imgAttr = new AttributesImpl();
				String logoPath = "";
					// Inline HTML takes the img src from ReportExportUtil.getEncodedLogoString.
					// Otherwise the path from ExportUtil has its first and last characters cut
					// off; for example, 'logo.png' in quotes becomes logo.png. A path shorter than
					// two characters throws, and the catch ends this method.
					if (htmlType.equalsIgnoreCase("inlinehtml")) {
						logoPath = ReportExportUtil.getEncodedLogoString();
					}else{
						logoPath = ExportUtil.getLogoPath("html");
						logoPath = logoPath.substring(1, logoPath.length()-1);
					}
				imgAttr.addAttribute("", "", "src", "", logoPath);
				tHandler.startElement("", "", "img", imgAttr);
				tHandler.endElement("", "", "img");
				tHandler.endElement("", "", "div");
				//div end
			}
			// Defaults to false when the key is absent; when true, the status band goes between
			// the logo and the summary band.
			Boolean isWFRequestExport = inputParams.containsKey("isWFRequestExport") ? (Boolean) inputParams.get("isWFRequestExport") : false;
			if (isWFRequestExport) {
				fillWFRequestStatus(inputParams);
			}
			// When summaries are turned on, SUMMARY_PARAMS fills the band; a missing map still
			// gives an empty report-info table.
			if (ExportUtil.getShowSummary()) {
				addHeaderBand((Map) inputParams.get("SUMMARY_PARAMS"));
			}
		} catch (Exception e) {
			// Failures are printed and not rethrown, so the caller gets no signal that the head
			// part is incomplete.
			e.printStackTrace();
		}
	}

	/**
	 * Writes a report-info div holding a three-cell table per map entry: the key looked up through
	 * rb.getString in bold, a bold " : " and the value. Rows follow the map's keySet order. A null
	 * map gives the div with an empty table, and each value must be a String or the cast throws.
	 */
	public void addHeaderBand(Map params) {
		try {
			AttributesImpl divAttr = new AttributesImpl();
			divAttr.addAttribute("", "", "class", "", "report-info");
			tHandler.startElement("", "", "div", divAttr);
			//first div start
			tHandler.startElement("", "", "table", null);
			//table start
			if (params != null) {
				for (Object key : params.keySet()) {
					// The key is used as a lookup key and not written as it stands; only the
					// looked-up text appears.
					String keyy = rb.getString(key.toString());
					String value = (String) params.get(key);
					tHandler.startElement("", "", "tr", null);
					//row start
					tHandler.startElement("", "", "td", null);
					// start td
					tHandler.startElement("", "", "strong", null);
					tHandler.characters(keyy.toCharArray(), 0, keyy.length());
					tHandler.endElement("", "", "strong");
					tHandler.endElement("", "", "td");
					// close td
					tHandler.startElement("", "", "td", null);
					// start td
					tHandler.startElement("", "", "strong", null);
					tHandler.characters(" : ".toCharArray(), 0, " : ".length());
					tHandler.endElement("", "", "strong");
					tHandler.endElement("", "", "td");
					// close td
					String[] lines = value.split("\n");
					tHandler.startElement("", "", "td", null);
					// start td
					for (String line : lines) {
						tHandler.characters(line.toCharArray(), 0, line.length());
						tHandler.startElement("", "", "br", null);
					}
					tHandler.endElement("", "", "td");
					// close td
					tHandler.endElement("", "", "tr");
					// end row
				}
			}
			tHandler.endElement("", "", "table");
			//end table
			tHandler.endElement("", "", "div");
			//first div end
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before initWriter, which wraps fos. FileOutputStream creates or truncates the file
	 * named by "filename" and throws FileNotFoundException if it cannot be opened.
	 * showSerialNumber defaults to true.
	 */
	public void setInputParams(Map inputParams) throws FileNotFoundException {
		showSerialNo = inputParams.get("showSerialNumber") != null ? (Boolean) inputParams
				.get("showSerialNumber") : true;
		tableKey = (String) inputParams.get("tableKey");
		fos = new FileOutputStream((String) inputParams.get("filename"));
	}

	/**
	 * Builds the document prologue and head, opens body and calls addLogoAndTitle. Callers run it
	 * once per document, after setInputParams.
	 */
	public void initWriter(Map inputParams) {
		try {
			// Set first, so even if a later step throws, the export methods will not reopen the
			// file or start a second document.
			this.isInitialized = true;
			// The cast expects the JAXP factory to support SAX input. newTransformerHandler() with
			// no stylesheet gives an identity handler that serializes the events exactly as they
			// are sent.
			saxFactory = (SAXTransformerFactory) TransformerFactory
					.newInstance();
			tHandler = saxFactory.newTransformerHandler();
			//HTML/Inline HTML check
			if (inputParams.containsKey("attachmentType")) {
				htmlType = (String) inputParams.get("attachmentType");
			}
			Transformer transformer = tHandler.getTransformer();
			// The html output method makes the serializer follow HTML rules: it writes no XML
			// declaration and escapes text content.
			transformer.setOutputProperty(OutputKeys.METHOD, "html");
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			writer = new OutputStreamWriter(fos, encoding);
			streamResult = new StreamResult(writer);
			tHandler.setResult(streamResult);
			// Written straight to the same writer before startDocument, so it comes ahead of
			// everything the transformer writes.
			writer.write("<!DOCTYPE html>\n");

			// Begin HTML document
			tHandler.startDocument();
			tHandler.startElement("", "", "html", null);
			//html start
			tHandler.startElement("", "", "head", null);
			//head start

			AttributesImpl charsetAttr = new AttributesImpl();
			charsetAttr.addAttribute("", "", "charset", "", "UTF-8");
			tHandler.startElement("", "", "meta", charsetAttr);

			// The title element is left empty.
			tHandler.startElement("", "", "title", null);
			tHandler.endElement("", "", "title");

			//Starting style tag
			AttributesImpl styleTypeAttr = new AttributesImpl();
			styleTypeAttr.addAttribute("", "", "type", "", "text/css");
			tHandler.startElement("", "", "style", styleTypeAttr);

			//CSS content loading
			String styles = loadCssFile();
			tHandler.characters(styles.toCharArray(), 0, styles.length());
			tHandler.endElement("", "", "style");
			tHandler.endElement("", "", "head");
			//head end
			tHandler.startElement("", "", "body", null);
			//body start
			addLogoAndTitle(inputParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a titled block of summary tables. Entry i of dataList is paired by index with entry i
	 * of tableColumns, and each table goes through exportReport with the summary class, followed
	 * by an empty spacer table. The columnWidths argument is not passed on; widths are always
	 * split evenly.
	 */
	@Override
	public int fillSummaryReport(Map inputParams, ArrayList tableColumns,
			ArrayList dataList, ArrayList columnWidths) throws Exception {
		// Opens the file and document if no earlier call has done it.
		if (!this.isInitialized) {
			setInputParams(inputParams);
			initWriter(inputParams);
		}
		// From here on, later exportReport calls on this instance return 0.
		summaryReportAdded = 0;
		summaryPage = true;
		if (dataList != null && !dataList.isEmpty()) {
			AttributesImpl divAttr = new AttributesImpl();
			divAttr.addAttribute("", "", "class", "", "table-title");
			tHandler.startElement("", "", "div", divAttr);
			//div start
			String reportSummary = rb
					.getString("admp.reports.common.export.report_summary");
			// summary_table_header_txt, when present, replaces the default title key, and its
			// value is looked up the same way.
			if (inputParams.containsKey("summary_table_header_txt")) {
				reportSummary = rb
						.getString((String) inputParams
								.get("summary_table_header_txt"));
			}
			tHandler.characters(reportSummary.toCharArray(), 0,
					reportSummary.length());
			tHandler.endElement("", "", "div");
			//div end
		}
		for (int i = 0; i < dataList.size(); i++) {
			ArrayList data = (ArrayList) dataList.get(i);
			ArrayList colDetails = (ArrayList) tableColumns.get(i);
			// Passes null sids and widths, so every value comes from the row map. The
			// "summary-table export-table" class is what switches on inline cell styling when
			// htmlType is inlinehtml.
			exportReport(inputParams, colDetails, data, null, null,
					"summary-table export-table");
			addEmptyTable();
			// exportReport cleared the flag after this table's header, so it is set again so that
			// the next summary table also gets its column names.
			this.shouldAddTableHeader = true;
		}
		summaryPage = false;
		return 1;
	}

	/**
	 * Writes a spacer table whose single cell has height 100. The tr reuses the table's attribute
	 * object, so it also carries the empty-table class.
	 */
	private void addEmptyTable() throws Exception {
		AttributesImpl attr = new AttributesImpl();
		attr.addAttribute("", "", "class", "", "empty-table");
		tHandler.startElement("", "", "table", attr);
		//table start
		tHandler.startElement("", "", "tr", attr);
		//row start
		attr = new AttributesImpl();
		attr.addAttribute("", "", "height", "", "100");
		tHandler.startElement("", "", "td", attr);
		//column start
		tHandler.endElement("", "", "td");
		//column end
		tHandler.endElement("", "", "tr");
		//row end
		tHandler.endElement("", "", "table");
		//table end
	}

	/**
	 * Delegates with a null class, which the full overload turns into "export-table fixTable".
	 */
	@Override
	public int exportReport(Map inputParams, ArrayList columns, ArrayList list,
			Hashtable multipleValuesSids, Hashtable columnWidths)
			throws Exception {
		return exportReport(inputParams, columns, list, multipleValuesSids,
				columnWidths, null);
	}

	/**
	 * Writes one table: the optional header band, then a thead and one tbody row per list entry.
	 * Cell text comes from the multi-value table for relational columns and from the row map
	 * otherwise. A missing value becomes "-", or an empty string when showHyphen is false. Returns
	 * summaryReportAdded.
	 */
	public int exportReport(Map inputParams, ArrayList columns, ArrayList list,
			Hashtable multipleValuesSids, Hashtable columnWidths,
			String tableClass) throws Exception {
		try {
			if (!this.isInitialized) {
				setInputParams(inputParams);
				initWriter(inputParams);
				this.isInitialized = true;
			}
			if (tableClass == null) {
				tableClass = "export-table fixTable";
			}
			AttributesImpl tableAttr = null;
			AttributesImpl theadAttr = null;
			AttributesImpl trAttr = null;
			AttributesImpl tbodyAttr = null;
			boolean issummary = false;
			// showHyphen defaults to true when absent.
			boolean showHyphen = inputParams.containsKey("showHyphen") ? (Boolean) inputParams.get("showHyphen") : true;
			// Only an inline HTML export of a summary table takes this branch; issummary then
			// makes setValueToCell put inline styles on every th and td.
			if (htmlType.equalsIgnoreCase("inlinehtml") && tableClass.equalsIgnoreCase("summary-table export-table")) {
			//SummaryReport Values
				tableAttr = new AttributesImpl();
				theadAttr = new AttributesImpl();
				trAttr = new AttributesImpl();
				tbodyAttr = new AttributesImpl();
				theadAttr.addAttribute("", "", "style", "", "box-sizing: border-box;-webkit-box-sizing: border-box;");
				trAttr.addAttribute("", "", "style", "", "box-sizing: border-box;-webkit-box-sizing: border-box;");
				tbodyAttr.addAttribute("", "", "style", "", "box-sizing: border-box;-webkit-box-sizing: border-box;");
				tableAttr.addAttribute("", "", "style","", "box-sizing: border-box;-webkit-box-sizing: border-box;min-width: 500px;border-collapse: collapse;font-size: 11px;");
				issummary = true;
			}
			// serialNo is the first number for this batch. A caller continuing at 51 numbers rows
			// 51, 52 and so on, and, since the value is not 1, no header row is written.
			int serialNo = inputParams.get("serialNo") != null ? (Integer) inputParams.get("serialNo") : 1;
			Long loginId = (inputParams.get("loginId") != null)? (Long) inputParams.get("loginId") : 1L;
			// pageColumnWidth is required; if it is absent, unboxing null throws, and the catch
			// below returns without writing the table.
			int pageColumnWidth = (Integer) inputParams.get("pageColumnWidth");
			int additionalCols = 0;
			float[] tableColwidths = new float[columns.size()];
			if (showSerialNo) {
				additionalCols++;
				tableColwidths = new float[columns.size() + additionalCols];
				tableColwidths[0] = 50;
				pageColumnWidth -= 50;
			}
			// A batch starting at 1 begins a new run, so the header row is written again.
			if (serialNo == 1) {
				shouldAddTableHeader = true;
			}
			// Non-summary tables get the HEADER_PARAMS band only when descriptions are turned on.
			if (ExportUtil.getEnableDescription() && !this.summaryPage) {
				addHeaderBand((Map) inputParams.get("HEADER_PARAMS"));
			}
			// use the given column widths, otherwise split the page width evenly
			if (columnWidths != null) {
				for (int i = 0; i < columns.size(); i++) {
					HashMap col = FcJSONUtility.getMapFromObject(columns.get(i));
					if (col.get("ATTRIB_ID") != null && columnWidths.get((Integer) col.get("ATTRIB_ID")) != null) {
						tableColwidths[i + additionalCols] = ((Integer) columnWidths
								.get((Integer) col.get("ATTRIB_ID")))
								.floatValue();
					} else {
						tableColwidths[i + additionalCols] = ((Integer) columnWidths
								.get(rb.getString((String) col
										.get("ATTRIB_DISP_NAME")))).floatValue();
					}
				}
			} else {
				float colWidth = pageColumnWidth / (columns.size());
				for (int i = 0; i < columns.size(); i++) {
					tableColwidths[i + additionalCols] = colWidth;
				}
			}
			// Non-summary inline tables get border, style and bordercolor attributes, other
			// non-summary tables get the class, and summary tables get only the class.
			if (!issummary) {
				tableAttr = new AttributesImpl();
				//HTML Type Values
				if (htmlType.equalsIgnoreCase("inlinehtml")) {
					tableAttr.addAttribute("", "", "border", "", "1");
					tableAttr.addAttribute("", "", "style", "", "border-collapse: collapse");
					tableAttr.addAttribute("", "", "bordercolor", "", "gray");
				} else {
					tableAttr.addAttribute("", "", "class", "", tableClass);
				}
			} else {
				tableAttr = new AttributesImpl();
				tableAttr.addAttribute("", "", "class", "", tableClass);
			}
			//Table Starts and header starts
			tHandler.startElement("", "", "table", tableAttr);
			// thead is written even when the header row is skipped, so each table keeps the same
			// structure.
			tHandler.startElement("", "", "thead", theadAttr);
			if (shouldAddTableHeader) {
				tHandler.startElement("", "", "tr", trAttr);
				if (showSerialNo) {
					setValueToCell(
							rb.getString("admp.reports.common.export.Serial_no"),
							"th", issummary);
				}
				for (int i = 0; i < columns.size(); i++) {
					HashMap col = FcJSONUtility.getMapFromObject(columns.get(i));
					String colName = rb.getString((String) col
							.get("ATTRIB_DISP_NAME"));
					setValueToCell(colName, "th", issummary);
				}
				// Cleared so that later batches of the same run, whose serialNo is above 1, do not
				// repeat the column names.
				this.shouldAddTableHeader = false;
				tHandler.endElement("", "", "tr");
			}
			tHandler.endElement("", "", "thead");
			//Header Ends
			//Table Body Starts
			tHandler.startElement("", "", "tbody", tbodyAttr);
			// loginId defaults to 1 and is passed to fieldCustomization for each value formatted
			// below.
			loginId = 1L;
			if (inputParams.containsKey("loginId")) {
				loginId = (Long) inputParams.get("loginId");
			}
			// A relational column whose ATTRIB_LDAP_NAME equals viewOf, ignoring case, is read
			// from the row map instead of the multi-value table.
			String viewOf = "default";
			if (inputParams.containsKey("viewOf")) {
				viewOf = (String) inputParams.get("viewOf");
			}
			for (int i = 0; i < list.size(); i++) {
				tHandler.startElement("", "", "tr", trAttr);
				HashMap result = FcJSONUtility.getMapFromObject(list.get(i));
				Hashtable multipleValuesHash = null;
				// The row's value under tableKey picks that row's inner Hashtable of multiple
				// values; tableKey is refilled from inputParams if it is still null.
				if (multipleValuesSids != null && !multipleValuesSids.isEmpty()) {
					if (tableKey == null) {
						tableKey = (String) inputParams.get("tableKey");
					}
					Object uniqId = result.get(tableKey);
					multipleValuesHash = (Hashtable) multipleValuesSids.get(uniqId);
				}
				if (showSerialNo) {
					String val = "";
					// Numbering is held in a local variable, so it continues across rows of this
					// call but not into the next call unless the caller passes a new serialNo.
					val += serialNo++;
					setValueToCell(val, issummary);
				}
				for (int j = 0; j < columns.size(); j++) {
					String value = "";
					HashMap col = FcJSONUtility.getMapFromObject(columns.get(j));
					boolean isPhotoAttribute = false;
					// A relational column has a non-zero RELATIONAL_TYPE. Its value comes from
					// getValue using the column's ATTRIB_ID, and is then normalized so that a
					// blank becomes "-" with showHyphen and a lone "-" becomes an empty string
					// without it.
					if (col.get("RELATIONAL_TYPE") != null && ((Integer) col.get("RELATIONAL_TYPE")).intValue() != 0 && !viewOf.equalsIgnoreCase((String) col.get("ATTRIB_LDAP_NAME"))) {
						value = getValue(multipleValuesHash,(Integer) col.get("ATTRIB_ID"));
						if(!showHyphen && value.trim().equals("-")){
							value = "";
						}else if(showHyphen && value.trim().isEmpty()){
							value = "-";
						}
					} else {
						// ATTRIB_ID takes priority over ATTRIB_COLUMN_NAME. The row map is keyed
						// by the Integer id in the first case and by the column-name String in the
						// second.
						Object val = null;
						if (col.get("ATTRIB_ID") != null) {
							Integer attribId = (Integer) col.get("ATTRIB_ID");
							val = result.get(attribId);
							isPhotoAttribute = ExportUtil.isPhotoAttribute(col);
							// A column with an ATTRIB_ID but no value in the row stays null and is
							// handled by the null check below.
							if (val != null) {
								// Only ATTRIB_ID values are formatted through fieldCustomization;
								// the "info" column then has its newlines rewritten by EscapeUtil.
								val = ExportUtil.fieldCustomization(attribId, val.toString(), rb, loginId,false);
								if("info".equalsIgnoreCase((String) col.get("ATTRIB_LDAP_NAME"))){
									val = EscapeUtil.replaceNewLineChar(val.toString());
								}
							}
						} else if (col.get("ATTRIB_COLUMN_NAME") != null) {
							String columnName = (String) col.get("ATTRIB_COLUMN_NAME");
							val = result.get(columnName);
							isPhotoAttribute = ExportUtil.isPhotoAttribute(col);
						}
						if (val == null) {
							if (showHyphen) {
								value = "-";
							} else {
								value = "";
							}
							
						} else {
							value = val.toString();
							if (!showHyphen && value.trim().equals("-")) {
								value = "";
							} else if (showHyphen && value.trim().isEmpty()) {
								value = "-";
							}
						}
						// A photo column puts its value into an img src. A missing photo gives a
						// src of "-" or an empty string, and the flag stops a second text cell
						// from being written below.
						if (isPhotoAttribute) {
							tHandler.startElement("", "", "td", null);
							AttributesImpl imgAttr = new AttributesImpl();
							imgAttr.addAttribute("", "", "src", "", value);
							imgAttr.addAttribute("", "", "class", "", "photo-column");
							tHandler.startElement("", "", "img", imgAttr);
							tHandler.endElement("", "", "img");
							tHandler.endElement("", "", "td");
						}
					}
					if (!isPhotoAttribute) {
						setValueToCell(value, issummary);
					}
				}
				tHandler.endElement("", "", "tr");
			}
			tHandler.endElement("", "", "tbody");
			//Table Body Ends
			tHandler.endElement("", "", "table");
			//Table Ends
		} catch (Exception e) {
			// An exception here is printed and any elements already opened stay open; the method
			// still returns summaryReportAdded.
			e.printStackTrace();
		}
		return summaryReportAdded;
	}

	/**
	 * Ends the document: it closes the wrapper div, body and html in the reverse of the order they
	 * were opened, then calls endDocument. When outputStream is given, ExportUtil.saveExportedFile
	 * gets the first name in fileNameList, the password and exportFileName plus ".html". Closing
	 * writer also closes fos.
	 */
	@Override
	public void mergeFiles(ArrayList fileNameList, OutputStream outputStream,
			String password, String exportFileName) {
		try {
			//Close wrapper div, body and html
			tHandler.endElement("", "", "div");
			tHandler.endElement("", "", "body");
			tHandler.endElement("", "", "html");
			tHandler.endDocument();
			if (outputStream != null) {
				ExportUtil.saveExportedFile((String) fileNameList.get(0),
						password, exportFileName + "." + this.EXPORT_TYPE,
						outputStream);
			}
			try {
				writer.flush();
				writer.close();
			} catch (Exception ex) {
				// A failed flush or close only prints its message; the flag below is still
				// cleared.
				System.out.println(ex.getMessage());
			}
			// Cleared so that the next export call on this instance opens a new file and document.
			this.isInitialized = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: "Users" becomes "Users", then the looked-up summary text, then ".html".
	 */
	@Override
	protected String getSummaryFileName(String fileName) {
		return fileName
				+ rb.getString("admp.reports.common.export.report_summary") + "."
				+ this.EXPORT_TYPE;
	}

	/**
	 * Example: "report" becomes "report.html".
	 */
	@Override
	protected String getTempFileName(String fileName) {
		return fileName + "." + this.EXPORT_TYPE;
	}

	private void setValueToCell(String value, boolean isSummary) {
		setValueToCell(value, "td", isSummary);
	}

	/**
	 * Writes one cell whose text is passed as character data, so the serializer escapes markup
	 * characters in it. Summary cells get an inline style for th or td; any other element name,
	 * and every non-summary cell, gets no attributes.
	 */
	private void setValueToCell(String value, String element, boolean isSummary) {
		try {
			AttributesImpl dataAttr = null;
			if (isSummary) {
				dataAttr = new AttributesImpl();
				if (element.equalsIgnoreCase("th")) {
					dataAttr.addAttribute("","","style","","box-sizing: border-box;-webkit-box-sizing: border-box;vertical-align: top;border: 1px solid #556067;background-color: #556067;color: #fff;font-weight: 400;position: relative;padding: 8px 10px;text-align: left;white-space: nowrap;line-height: 18px;");
				} else if (element.equalsIgnoreCase("td")) {
					dataAttr.addAttribute("","","style","","box-sizing: border-box;-webkit-box-sizing: border-box;padding: 6px 10px 5.5px;vertical-align: top;border: 1px solid #f0f0f0;line-height: 18px;white-space: pre;");
				}
			}
			tHandler.startElement("", "", element, dataAttr);
			tHandler.characters(value.toCharArray(), 0, value.length());
			tHandler.endElement("", "", element);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the export stylesheet from <home>/lib/resources/export-styles.css. For example,
	 * product.home "/opt/app" gives /opt/app/lib/resources/export-styles.css. Any read failure
	 * returns an empty string.
	 */
	private String loadCssFile() {
		String styles = "";
		String productHome = System.getProperty("product.home");
		if (productHome == null) {
			// server.home is used only when product.home is unset; if both are unset, the path
			// begins with the text "null".
			productHome = System.getProperty("server.home");
		}
		String cssFileLocation = productHome + File.separator+"lib"+File.separator+"resources" + File.separator + "export-styles.css";
		try {
			// The bytes are decoded with the platform default charset, not with the encoding
			// field.
			styles = new String(Files.readAllBytes(Paths.get(cssFileLocation)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return styles;
	}
	// WORK FLOW REQUEST EXPORT  METHODS
	@Override
	public int exportWFRequestReport(Map inputParams,ArrayList taskSummaryColumns,Hashtable taskSummaryColumnWidths,ArrayList taskSummaryData,ArrayList<ExportDataSource> taskResultData) throws Exception {
		// Lays out a workflow request: the task summary page first, then for each data source a
		// div whose id is its task id, holding that task's details, its result table and a link
		// back to the summary, followed by a 500px spacer table.
		try {
			if (!isInitialized) {
				// attachType is copied to attachmentType before initialization, because initWriter
				// reads only attachmentType to set htmlType.
				if(inputParams.containsKey("attachType")){
					inputParams.put("attachmentType",inputParams.get("attachType"));
				}
				setInputParams(inputParams);
				initWriter(inputParams);
				isInitialized = true;
			}

			if (ExportUtil.getEnableDescription() && !summaryPage) {
				addHeaderBand((Map) inputParams.get("HEADER_PARAMS"));
			}
			//Task summary table
			fillWFTaskDetailsSummary(taskSummaryColumns,taskSummaryData,inputParams,"export-table fixTable");
			AttributesImpl summaryAnchorattr = new AttributesImpl();
			summaryAnchorattr.addAttribute("","","href","","#");
			for(ExportDataSource exportDS : taskResultData){
				ArrayList resultColums = exportDS.getColumns();
				ArrayList resultList = exportDS.getExportData();
				Hashtable multipleValueSids = exportDS.getMultipleValuesSids();
				Long taskId = exportDS.getWFTaskID();
				AttributesImpl divAttr = new AttributesImpl();
				divAttr.addAttribute("","","style","","width: 100%; page-break-after: always;");
				// This id is the target of the "#" plus task-id links written in the summary
				// table.
				divAttr.addAttribute("","","id","",String.valueOf(taskId));
				//Each Step Starts
				tHandler.startElement("","","div",divAttr);
				//each step outer div start
				for(Object task : taskSummaryData){
					Properties taskProp = (Properties)task;
					Long id = (Long)taskProp.get("taskId");
					if(id.equals(taskId)){
						//Here Fill task information at the top of each step starts
						fillWFTaskDetails(taskProp, true);
						break;
					}
				}
				// Uses the default class and not the summary class, so fillTableData writes these
				// cells without inline styles.
				fillTableData(inputParams,resultColums,resultList,multipleValueSids,"export-table fixTable");
				tHandler.startElement("","","br",null);
				// Here to show the summary Link for bookmark purpose
				tHandler.startElement("","","a",summaryAnchorattr);
				tHandler.characters(rb.getString("admp.workflow.common.text.view_summary").toCharArray(),0,rb.getString("admp.workflow.common.text.view_summary").length());
				tHandler.endElement("","","a");
				tHandler.endElement("","","div");
				//each step outer div end
				//For a new Empty Table to cover the page with fixed height
				AttributesImpl tdStyle = new AttributesImpl();
				tdStyle.addAttribute("","","style","","height: 500px;");
				tHandler.startElement("","","table",null);
				tHandler.startElement("","","tr",null);
				tHandler.startElement("","","td",tdStyle);
				tHandler.endElement("","","td");
				tHandler.endElement("","","table");
				//Each Step Ends
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return summaryReportAdded;
	}
	
	/**
	 * Writes a table the same way exportReport does, but with no initialization, width work or
	 * header band. It also falls back to OBJECT_GUID when tableKey is OBJECT_ID and the row has no
	 * such value, and it reads relational columns from the multi-value table only when a table was
	 * found for the row.
	 */
	private void fillTableData(Map inputParams,ArrayList columns, ArrayList list, Hashtable multipleValuesSids, String tableClass){
		try{
			AttributesImpl tableAttr = null;
			AttributesImpl theadAttr = null;
			AttributesImpl trAttr = null;
			AttributesImpl tbodyAttr = null;
			boolean issummary = false;
			boolean showHyphen = inputParams.containsKey("showHyphen") ? (Boolean) inputParams.get("showHyphen") : true;
			if (htmlType.equalsIgnoreCase("inlinehtml") && tableClass.equalsIgnoreCase("summary-table export-table")) {
			//SummaryReport Values
				tableAttr = new AttributesImpl();
				theadAttr = new AttributesImpl();
				trAttr = new AttributesImpl();
				tbodyAttr = new AttributesImpl();
				theadAttr.addAttribute("", "", "style", "", "box-sizing: border-box;-webkit-box-sizing: border-box;");
				trAttr.addAttribute("", "", "style", "", "box-sizing: border-box;-webkit-box-sizing: border-box;");
				tbodyAttr.addAttribute("", "", "style", "", "box-sizing: border-box;-webkit-box-sizing: border-box;");
				tableAttr.addAttribute("", "", "style","", "box-sizing: border-box;-webkit-box-sizing: border-box;min-width: 500px;border-collapse: collapse;font-size: 11px;");
				issummary = true;
			}
			// serialNo defaults to 1; as in exportReport, 1 turns the header row back on.
			int serialNo = inputParams.get("serialNo") != null ? (Integer) inputParams.get("serialNo") : 1;
			if (serialNo == 1) {
				shouldAddTableHeader = true;
			}
			if(!issummary){
				tableAttr = new AttributesImpl();
				//HTML Type Values
				if (htmlType.equalsIgnoreCase("inlinehtml")) {
					tableAttr.addAttribute("", "", "border", "", "1");
					tableAttr.addAttribute("", "", "style", "", "border-collapse: collapse");
					tableAttr.addAttribute("", "", "bordercolor", "", "gray");
				} else {
					tableAttr.addAttribute("", "", "class", "", tableClass);
				}
			}else{
				tableAttr = new AttributesImpl();
				tableAttr.addAttribute("", "", "class", "", tableClass);
			}
			//Table Starts and header starts
			tHandler.startElement("", "", "table", tableAttr);
			tHandler.startElement("", "", "thead", theadAttr);
			if (shouldAddTableHeader) {
				tHandler.startElement("", "", "tr", trAttr);
				if (showSerialNo) {
					setValueToCell(rb.getString("admp.reports.common.export.Serial_no"),"th", issummary);
				}
				for (int i = 0; i < columns.size(); i++) {
					HashMap col = FcJSONUtility.getMapFromObject(columns.get(i));
					String colName = rb.getString((String) col.get("ATTRIB_DISP_NAME"));
					setValueToCell(colName, "th", issummary);
				}
				this.shouldAddTableHeader = false;
				tHandler.endElement("", "", "tr");
			}
			tHandler.endElement("", "", "thead");
			//Header Ends
			//Table Body Starts
			tHandler.startElement("", "", "tbody", tbodyAttr);
			Long loginId = 1L;
			if (inputParams.containsKey("loginId")) {
				loginId = (Long) inputParams.get("loginId");
			}
			String viewOf = "default";
			if (inputParams.containsKey("viewOf")) {
				viewOf = (String) inputParams.get("viewOf");
			}
			for (int i = 0; i < list.size(); i++) {
				tHandler.startElement("", "", "tr", trAttr);
				HashMap result = FcJSONUtility.getMapFromObject(list.get(i));
				Hashtable multipleValuesHash = null;
				if (multipleValuesSids != null && !multipleValuesSids.isEmpty()) {
					if (tableKey == null) {
						tableKey = (String) inputParams.get("tableKey");
					}
					Object uniqId = result.get(tableKey);
					// With tableKey OBJECT_ID, a row with no OBJECT_ID is matched by its
					// OBJECT_GUID instead.
					if(uniqId == null && (tableKey != null && tableKey.equals("OBJECT_ID"))){
						uniqId = result.get("OBJECT_GUID");
					}
					multipleValuesHash = (Hashtable) multipleValuesSids.get(uniqId);
				}
				if (showSerialNo) {
					String val = "";
					val += serialNo++;
					setValueToCell(val, issummary);
				}
				for (int j = 0; j < columns.size(); j++) {
					String value = "";
					HashMap col = FcJSONUtility.getMapFromObject(columns.get(j));
					boolean isPhotoAttribute = false;
					// If no multi-value table was found for the row, a relational column falls
					// through to the row map, so its cell shows the row's own value or the hyphen
					// rule.
					if (col.get("RELATIONAL_TYPE") != null	&&((Integer) col.get("RELATIONAL_TYPE")).intValue() != 0 && !viewOf.equalsIgnoreCase((String) col.get("ATTRIB_LDAP_NAME")) && multipleValuesHash != null) {
						value = getValue(multipleValuesHash, (Integer) col.get("ATTRIB_ID"));
						if(!showHyphen && value.trim().equals("-")){
							value = "";
						}else if(showHyphen && value.trim().isEmpty()){
							value = "-";
						}
					}else {
						Object val = null;
						if (col.get("ATTRIB_ID") != null) {
							Integer attribId = (Integer) col.get("ATTRIB_ID");
							val = result.get(attribId);
							isPhotoAttribute = ExportUtil.isPhotoAttribute(col);
							if (val != null) {
								val = ExportUtil.fieldCustomization(attribId, val.toString(), rb, loginId, false);
								if ("info".equalsIgnoreCase((String)col.get("ATTRIB_LDAP_NAME"))) {
									val = EscapeUtil.replaceNewLineChar(val.toString());
								}
							}
						} else if (col.get("ATTRIB_COLUMN_NAME") != null) {
							String columnName = (String) col.get("ATTRIB_COLUMN_NAME");
							val = result.get(columnName);
							isPhotoAttribute = ExportUtil.isPhotoAttribute(col);
						}
						if (val == null) {
							if (showHyphen) {
								value = "-";
							} else {
								value = "";
							}
						} else {
							value = val.toString();
							if (!showHyphen	&& value.trim().equals("-")) {
								value = "";
							} else if (showHyphen && value.trim().isEmpty()) {
								value = "-";
							}
						}
						if (isPhotoAttribute) {
							tHandler.startElement("", "", "td", null);
							AttributesImpl imgAttr = new AttributesImpl();
							imgAttr.addAttribute("", "", "src", "", value);
							imgAttr.addAttribute("", "", "class", "", "photo-column");
							tHandler.startElement("", "", "img", imgAttr);
							tHandler.endElement("", "", "img");
							tHandler.endElement("", "", "td");
						}
					}
					if (!isPhotoAttribute) {
						setValueToCell(value, issummary);
					}
				}
				tHandler.endElement("", "", "tr");
			}
			tHandler.endElement("", "", "tbody");
			//Table Body Ends
			tHandler.endElement("", "", "table");
			//Table Ends
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Writes three rows for workflow status, request status and request id. Each row has a 600px
	 * spacer cell, an empty centred cell, a bold label, a colon and the value. The three values
	 * from inputParams also go through rb.getString, like the labels.
	 */
	private void fillWFRequestStatus(Map inputParams){
		try{
			AttributesImpl divAttr = new AttributesImpl();
			divAttr.addAttribute("","","class","","report-info");
			AttributesImpl alignTopTR = new AttributesImpl();
			alignTopTR.addAttribute("","","valign","","top");
			AttributesImpl td1 = new AttributesImpl();
			// The spacer cell spans three columns and fixes the width, which pushes the label and
			// value cells to the right.
			td1.addAttribute("","","style","","width:600px; height:20px");
			td1.addAttribute("","","colspan","","3");
			AttributesImpl td2 = new AttributesImpl();
			td2.addAttribute("","","style","","vertical-align: middle;background-color: #556067; color:#fff;");
			td2.addAttribute("","","colspan","","3");
			AttributesImpl td3 = new AttributesImpl();
			td3.addAttribute("","","style","","vertical-align: middle;background-color: #556067; text-align: center; color:#fff;");
			String workFlowStatus = (String)inputParams.get("wfStatus");
			String requestStatus = (String)inputParams.get("reqStatus");
			String reqId = (String)inputParams.get("requestId");
			tHandler.startElement("","","div",divAttr);
			tHandler.startElement("","","table",null);
			tHandler.startElement("","","tr",alignTopTR);
			tHandler.startElement("","","td",td1);
			tHandler.endElement("","","td");

			tHandler.startElement("","","td",td3);
			tHandler.endElement("","","td");

			tHandler.startElement("","","td",td2);
			tHandler.startElement("","","strong",null);
			tHandler.characters(rb.getString("admp.workflow.attrib_disp_name.workflow_status").toCharArray(),0,rb.getString("admp.workflow.attrib_disp_name.workflow_status").length());
			tHandler.endElement("","","strong");
			tHandler.endElement("","","td");
			
			tHandler.startElement("","","td",td3);
			tHandler.characters(":".toCharArray(),0,":".length());
			tHandler.endElement("","","td");
			
			tHandler.startElement("","","td",td2);
			tHandler.characters(rb.getString(workFlowStatus).toCharArray(),0,rb.getString(workFlowStatus).length());
			tHandler.endElement("","","td");
			tHandler.endElement("","","tr");
			
			tHandler.startElement("","","tr",alignTopTR);
			tHandler.startElement("","","td",td1);
			tHandler.endElement("","","td");
			
			tHandler.startElement("","","td",td3);
			tHandler.endElement("","","td");
			
			tHandler.startElement("","","td",td2);
			tHandler.startElement("","","strong",null);
			tHandler.characters(rb.getString("admp.workflow.attrib_disp_name.request_status").toCharArray(),0,rb.getString("admp.workflow.attrib_disp_name.request_status").length());
			tHandler.endElement("","","strong");
			tHandler.endElement("","","td");

			tHandler.startElement("","","td",td3);
			tHandler.characters(":".toCharArray(),0,":".length());
			tHandler.endElement("","","td");

			tHandler.startElement("","","td",td2);
			tHandler.characters(rb.getString(requestStatus).toCharArray(),0,rb.getString(requestStatus).length());
			tHandler.endElement("","","td");
			tHandler.endElement("","","tr");

			tHandler.startElement("","","tr",alignTopTR);
			tHandler.startElement("","","td",td1);
			tHandler.endElement("","","td");

			tHandler.startElement("","","td",td3);
			tHandler.endElement("","","td");

			tHandler.startElement("","","td",td2);
			tHandler.startElement("","","strong",null);
			tHandler.characters(rb.getString("admp.workflow.robo_requester.history.request_id").toCharArray(),0,rb.getString("admp.workflow.robo_requester.history.request_id").length());
			tHandler.endElement("","","strong");
			tHandler.endElement("","","td");

			tHandler.startElement("","","td",td3);
			tHandler.characters(":".toCharArray(),0,":".length());
			tHandler.endElement("","","td");

			tHandler.startElement("","","td",td2);
			tHandler.characters(rb.getString(reqId).toCharArray(),0,rb.getString(reqId).length());
			tHandler.endElement("","","td");
			tHandler.endElement("","","tr");

			tHandler.endElement("","","table");
			tHandler.endElement("","","div");
			tHandler.startElement("","","br",null);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the summary page: a div with id summaryPage and a page break after it, a heading, and
	 * a task table whose ATTRIB_DETAILS column links to each task's section. issummary stays
	 * false, so cells are written without inline styles.
	 */
	private void fillWFTaskDetailsSummary(ArrayList wfTaskColumns,ArrayList wfTaskData,Map inputParams, String tableClass){
		try{
			AttributesImpl tableAttr = new AttributesImpl();
			boolean issummary = false;
			boolean showHyphen = inputParams.containsKey("showHyphen") ? (Boolean) inputParams.get("showHyphen") : true;
			//HTML Type Values
			if (htmlType.equalsIgnoreCase("inlinehtml")) {
				tableAttr.addAttribute("", "", "border", "", "1");
				tableAttr.addAttribute("", "", "style", "", "border-collapse: collapse");
				tableAttr.addAttribute("", "", "bordercolor", "", "gray");
			} else {
				tableAttr.addAttribute("", "", "class", "", tableClass);
			}
			AttributesImpl divAttr = new AttributesImpl();
			divAttr.addAttribute("","","id","","summaryPage");
			divAttr.addAttribute("","","style","","width: 100%; height: 100vh; page-break-after: always;");
			tHandler.startElement("","" ,"div",divAttr);
			//summary page outer div start
			divAttr = new AttributesImpl();
			divAttr.addAttribute("","","class","","report-info");
			String summaryColumnName = rb.getString("admp.workflow.view_request.text.task_details");
			// summary_table_header_txt, when present, replaces the default heading key.
			if(inputParams.get("summary_table_header_txt") != null){
				summaryColumnName = rb.getString((String) inputParams.get("summary_table_header_txt"));
			}
			tHandler.startElement("","","div",divAttr);
			tHandler.startElement("","","table",null);
			tHandler.startElement("","","tr",null);
			tHandler.startElement("","","td",null);
			tHandler.startElement("","","strong",null);
			tHandler.characters(summaryColumnName.toCharArray(), 0, summaryColumnName.length());
			tHandler.endElement("","","strong");
			tHandler.endElement("","","td");
			tHandler.endElement("","","tr");
			tHandler.endElement("","","table");
			tHandler.endElement("","","div");
			tHandler.startElement("","","table",tableAttr);
			tHandler.startElement("","","thead",null);
			tHandler.startElement("","","tr",null);
			Integer serialNo = 1;
			if(showSerialNo) {
				String colName = rb.getString("admp.reports.common.export.Serial_no");
				AttributesImpl thRow = new AttributesImpl();
				// Header width is the text length times 20 pixels; for example, a nine-character
				// label gets 180px.
				thRow.addAttribute("","","style","","width : "+(colName.length()*2)*10+"px;");
				tHandler.startElement("","","th",thRow);
				tHandler.characters(colName.toCharArray(), 0, colName.length());
				tHandler.endElement("","","th");
			}
			for(Object taskColumn : wfTaskColumns) {
				Properties colProp = (Properties)taskColumn;
				// Task column names are written as they stand, without the lookup the other tables
				// use.
				String columnName = (String)colProp.get("ATTRIB_DISP_NAME");
				AttributesImpl thRow = new AttributesImpl();
				thRow.addAttribute("","","style","","width : "+(columnName.length()*2)*10+"px;");
				tHandler.startElement("","","th",thRow);
				tHandler.characters(columnName.toCharArray(),0,columnName.length());
				tHandler.endElement("","","th");
			}
			tHandler.endElement("","","tr");
			tHandler.endElement("","","thead");
			tHandler.startElement("","","tbody",null);
			for(Object data : wfTaskData){
				tHandler.startElement("","","tr",null);
				if(showSerialNo){
					setValueToCell(String.valueOf(serialNo), issummary);
					serialNo++;
				}
				Properties taskProp = (Properties)data;
				Long taskId = (Long)taskProp.get("taskId");
				for(Object wfTaskColumn : wfTaskColumns) {
					Properties columnProp = (Properties)wfTaskColumn;
					Integer columnId = (Integer)columnProp.get("ATTRIB_ID");
					String value = "";
					// Task Properties are read with the Integer column id as key; Properties
					// inherits Hashtable's get, so non-String keys work.
					Object val = taskProp.get(columnId);
					if (val == null) {
						if (showHyphen) {
							value = "-";
						} else {
							value = "";
						}
					} else {
						value = val.toString();
						if (!showHyphen && value.trim().equals("-")) {
							value = "";
						} else if (showHyphen && value.trim().isEmpty()) {
							value = "-";
						}
					}
					// The object-details cell wraps its text in a link to "#" plus the task id,
					// which matches the id on that task's section div.
					if(columnId.equals(WorkFlowClientUtil.OBJECT_DETAILS_COLUMN)){
						AttributesImpl dataAttr = null;
						if (issummary) {
							dataAttr.addAttribute("","","style","","box-sizing: border-box;-webkit-box-sizing: border-box;padding: 6px 10px 5.5px;vertical-align: top;border: 1px solid #f0f0f0;line-height: 18px;white-space: pre;");
						}
						tHandler.startElement("","","td",dataAttr);
						AttributesImpl linkAttr = new AttributesImpl();
						linkAttr.addAttribute("","","href","","#"+String.valueOf(taskId));
						tHandler.startElement("","","a",linkAttr);
						tHandler.characters(value.toCharArray(),0,value.length());
						tHandler.endElement("","","a");
						tHandler.endElement("","","td");
					}else{
						setValueToCell(value, issummary);
					}
				}
				tHandler.endElement("","","tr");
			}
			tHandler.endElement("","","tbody");
			tHandler.endElement("","","table");
			// The note is added only when successiveTaskExists is present and true.
			if(inputParams.containsKey("successiveTaskExists") && (Boolean)inputParams.get("successiveTaskExists")) {
				tHandler.startElement("","","br",null);
				tHandler.startElement("","","p",null);
				tHandler.characters(rb.getString("admp.workflow.view_successive_task_details").toCharArray(), 0, rb.getString("admp.workflow.view_successive_task_details").length());
				tHandler.endElement("","","p");
			}
			tHandler.endElement("","","div");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes a two-row band above a task's section: the task name label with the
	 * REQUEST_TYPE_COLUMN value, and the input details label with the INPUT_DETAILS_COLUMN value.
	 * A missing value throws at toCharArray, and the catch prints it, ending the band early. The
	 * isSummary argument is not read.
	 */
	private void fillWFTaskDetails(Properties taskProp,Boolean isSummary){
		try{
			AttributesImpl divAttr = new AttributesImpl();
			divAttr.addAttribute("","","class","","report-info");
			tHandler.startElement("","","div",divAttr);
			//div start
			tHandler.startElement("","","table",null);
			//table start
			tHandler.startElement("","","tr",null);
			//row start
			tHandler.startElement("","","td",null);
			// start td
			tHandler.startElement("","","strong",null);
			tHandler.characters(rb.getString("admp.auto.auto_policy.view_policy.text.task_name").toCharArray(),0,rb.getString("admp.auto.auto_policy.view_policy.text.task_name").length());
			tHandler.endElement("","","strong");
			tHandler.endElement("","","td");
			// close td
			tHandler.startElement("","","td",null);
			// start td
			tHandler.startElement("","","strong",null);
			// Unlike addHeaderBand, which writes " : " as a literal, this separator is looked up
			// through rb.getString.
			tHandler.characters(rb.getString(" : ").toCharArray(),0,rb.getString(" : ").length());
			tHandler.endElement("","","strong");
			tHandler.endElement("","","td");
			// close td
			tHandler.startElement("","","td",null);
			// start td
			String requestType = (String)taskProp.get(WorkFlowClientUtil.REQUEST_TYPE_COLUMN);
			tHandler.characters(requestType.toCharArray(),0,requestType.length());
			tHandler.endElement("","","td");
			// close td
			tHandler.endElement("","","tr");
			//row end
			tHandler.startElement("","","tr",null);
			//row start
			tHandler.startElement("","","td",null);
			// start td
			tHandler.startElement("","","strong",null);
			tHandler.characters(rb.getString("admp.reports.common.text.input_details").toCharArray(),0,rb.getString("admp.reports.common.text.input_details").length());
			tHandler.endElement("","","strong");
			tHandler.endElement("","","td");
			// close td
			tHandler.startElement("","","td",null);
			// start td
			tHandler.startElement("","","strong",null);
			tHandler.characters(rb.getString(" : ").toCharArray(),0,rb.getString(" : ").length());
			tHandler.endElement("","","strong");
			tHandler.endElement("","","td");
			// close td
			tHandler.startElement("","","td",null);
			// start td
			String inputDetails = (String)taskProp.get(WorkFlowClientUtil.INPUT_DETAILS_COLUMN);
			tHandler.characters(inputDetails.toCharArray(),0,inputDetails.length());
			tHandler.endElement("","","td");
			// close td
			tHandler.endElement("","","tr");
			//row end
			tHandler.endElement("","","table");
			//table end
			tHandler.endElement("","","div");
			//div end
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}

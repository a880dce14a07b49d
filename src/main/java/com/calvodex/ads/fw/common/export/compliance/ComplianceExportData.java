/*
 * Runs one compliance export job: init reads the request, then populateExportData queries the
 * report definitions for the chosen mode and fills three shared structures: exportData (reports
 * per product), exportGroupData (one entry per component group) and reportGroupCriteriaMap
 * (criteria per component). In every mode but 4 and 5, createZipForIndividualReports sends each
 * product's reports to ComplianceHandler to be written into the output stream. In every mode but
 * 3, setOverviewExportData then polls each group's overview and turns it into chart and table
 * ExportItems, which getExportItems returns. init must run first, because every later step reads
 * the structures it fills, and completeModuleExport runs last to count the entry and do the
 * post-export work.
 */
package com.calvodex.ads.fw.common.export.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.constants.ComplianceConstants;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.util.ComplianceUtils;
import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.VerticalAlignment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one compliance export; setters such as setExportId and setOutputStream come
 * from ExportData.
 */
public class ComplianceExportData extends ExportData {
	/**
	 * Longest time generateGroupExport waits for an on-demand report, counted from the start time
	 * it is given: 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private long waitInterval = 60 * 60 * 1000; // 60 min
	/**
	 * Pause between status polls in generateGroupExport; at 5000 ms, one wait interval allows
	 * about 720 polls.
	 */
	private long sleepInterval = 5000;
	/**
	 * Set by populateExportData only when exactly one product is running and
	 * CommonUtil.isSameProduct accepts it; it makes init write a single zip and lets
	 * generateGroupExport take the password from the product response.
	 */
	private boolean isSameproduct = false;
	/**
	 * Copied from IS_SCHEDULED into every report and group JSON; together with isMultiTabRequest
	 * it selects per-element criteria, and it makes completeModuleExport save history and send
	 * mail.
	 */
	private boolean isScheduled = false;
	/**
	 * Font for the chart legend in createChart.
	 */
	private static String fontName = "Helvetica";
	/**
	 * Stays an empty object unless the request carries SCHEDULE_EXPORT_DATA.
	 */
	private JSONObject scheduleExportData = new JSONObject();
	private ExportAdapter exportAdapter;
	/**
	 * Opened by init for modes 4 and 5, or taken from getOutputStream for a same-product export
	 * outside mode 3.
	 */
	private ZipOutputStream zipOutputStream = null;
	private static Logger logger = Logger.getLogger(ComplianceExportData.class.getName());
	/**
	 * Filled by generateGroupExport, with an image item followed by a table item for pdf and a
	 * table item alone for csv, and returned as is by getExportItems.
	 */
	private List<ExportItem> exportItemList = new ArrayList<ExportItem>();
	/**
	 * Set to true by getExportReportData when the mode is not 3 and the export is not
	 * same-product; it then expands group criteria the same way as a scheduled export.
	 */
	private boolean isMultiTabRequest = false;
	/**
	 * Running total that updateExportedEntries sends to the adapter.
	 */
	private long exportedEntries = 0;

	public boolean isMultiTabRequest() {
		return isMultiTabRequest;
	}

	public void setMultiTabRequest(boolean multiTabRequest) {
		isMultiTabRequest = multiTabRequest;
	}

	/**
	 * Keyed by the product id as a string; each value holds REPORT_LIST and, when the request had
	 * them, DATE and SELECTED_COMPONENT.
	 */
	private JSONObject exportData = new JSONObject();
	/**
	 * One JSON per component group row, added only when the mode is not 3; setOverviewExportData
	 * empties this list as it works through it.
	 */
	private ArrayList<JSONObject> exportGroupData = new ArrayList<>();
	/**
	 * Maps a component id to {CRITERIA_LIST, CRITERIA_NAME}; addReportData fills it once, for the
	 * first report of a component, and later reports of that component reuse the entry.
	 */
	private HashMap<Long, JSONObject> reportGroupCriteriaMap = new HashMap<>();
	/**
	 * Default 3, which matches the fallback init uses when EXPORT_MODE is absent.
	 */
	private int exportMode = 3;
	private Properties restAPIRequiredParams = null;

	// export mode - currentReport:0 , selectedReport:1 , componentDetail:2 ,
	// entireLayout:4, selectedReportofTab:5 , allReports:3

	public HashMap<Long, JSONObject> getReportGroupCriteriaMap() {
		return reportGroupCriteriaMap;
	}

	/**
	 * The JVM default zone until init applies the zone from the request or the user settings.
	 */
	private TimeZone timeZone = TimeZone.getDefault();

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	private Locale locale = I18NUtil.getDefaultLocale();

	public Locale getLocale() {
		return locale;
	}

	public int getExportMode() {
		return exportMode;
	}

	public JSONObject getExportData() {
		return exportData;
	}

	public void setExportMode(int exportMode) {
		this.exportMode = exportMode;
	}

	public ArrayList<JSONObject> getExportGroupData() {
		return exportGroupData;
	}

	/**
	 * Appends the start time, formatted by getDateTimefromSeconds, to the export name and replaces
	 * unsafe characters with "_". The character class also holds the range from double quote to
	 * apostrophe, which covers $, and a space. For example, "Audit Report" becomes "Audit_Report",
	 * and a time part such as 10:30:00 becomes 10_30_00, while hyphens are kept.
	 */
	public String getExportFileName() {
		return (super.getExportName() + "_" + getDateTimefromSeconds(getStartedTime()))
				.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?,|\"-' ']", "_");
	}

	/**
	 * Must run before any other method of the job. The lines before the try throw directly:
	 * criteria is a JSON string, an empty object is parsed when it is absent, and
	 * getJSONObject("DATE") throws when the DATE key is missing.
	 */
	@Override
	public void init(Long exportId, JSONObject requestObject) throws Exception {

		setExportId(exportId);
		setUserId(requestObject.optLong("USER_ID"));
		setType(requestObject.optString("EXPORT_TYPE", "pdf"));
		setExportName(requestObject.optString("EXPORT_NAME"));
		setExportModule(requestObject.optString("EXPORT_MODULE"));
		JSONObject dateJson = new JSONObject(requestObject.optString("criteria", new JSONObject().toString()));
		setDateInfo(dateJson.getJSONObject("DATE"));
		setExportMode(requestObject.optInt("EXPORT_MODE", 3));

		try {
			exportAdapter = ObjectFactory.getInstance().getExportAdapter();
			// Locale's constructor rejects null, so a request without LOCALE ends in the catch
			// below and the export is marked FAILED.
			setLocale(new Locale(requestObject.optString("LOCALE", null)));
			setupdateExportEntries(false);
			setScheduled(requestObject.optBoolean("IS_SCHEDULED", false));

			if (requestObject.has("SCHEDULE_EXPORT_DATA")) {
				setScheduleExportData(requestObject.getJSONObject("SCHEDULE_EXPORT_DATA"));
			}
			// Set before populateExportData because that method calls getExportFileName, which
			// formats this start time.
			setStartedTime(System.currentTimeMillis());
			// Fills exportData, exportGroupData and reportGroupCriteriaMap and sets isSameproduct;
			// every branch below depends on them.
			populateExportData(requestObject, getExportMode());
			exportAdapter.updateExportStatus(getExportId(), "EXPORTING");
			// Applies only to requests that are not scheduled and carry TIME_ZONE. If the user's
			// setting is "auto", the request zone is used, so "auto" with TIME_ZONE "Asia/Kolkata"
			// gives that zone; otherwise the personal zone wins.
			if ((!requestObject.has("IS_SCHEDULED") || !requestObject.getBoolean("IS_SCHEDULED"))
					&& requestObject.has("TIME_ZONE")) {
				JSONObject personalizeSettings = PersonalizeUtil.getDateTimeFormat(requestObject.optLong("USER_ID"),
						getLocale());
				String timeZone = personalizeSettings.optString("TIME_ZONE_STRING", null);
				timeZone = "auto".equals(timeZone) ? requestObject.optString("TIME_ZONE", null) : timeZone;
				if (timeZone != null) {
					setTimeZone(TimeZone.getTimeZone(timeZone));
				}
			}

			// Layout-wide modes write only the overview, as the first zip entry. The zip close
			// override closes the entry before the archive and the underlying stream are closed.
			if (exportMode == 4 || exportMode == 5) { // entireLayout:4 , selectedReportofTab:5
				// The archive path is the configured output directory followed by the sanitised
				// export file name and ".zip".
				String outputFileName = ObjectFactory.getServiceProperty("export.output_dir", "") + getExportFileName()
						+ ".zip";

				// The password in effect at this moment encrypts the stream. setOverviewExportData
				// runs before putNextEntry, so the entry parameters see any password that method
				// sets, while this constructor sees the earlier one.
				zipOutputStream = new ZipOutputStream(ObjectFactory.getInstance().getFileAdapter().writeUserFile(outputFileName), getPassword() == null ? null : getPassword().toCharArray()) {
					@Override
					public void close() throws IOException {
						try {
							closeEntry();
						} catch (ZipException e) {
							logger.log(Level.INFO, "Exception in closing compliance outputStream ", e);
						}
						super.close();
					}
				};
				// Builds exportItemList from the group overviews before the entry is opened.
				setOverviewExportData();
				// The entry content is written through the stream later.
				zipOutputStream.putNextEntry(ExportManager.getZipParams("Overview." + getType(), getPassword()));
				// The zip stream becomes the job's output stream, so the overview content goes
				// into the open Overview entry.
				setOutputStream(zipOutputStream);
				setOutFileName(outputFileName);
			} else {
				// For a same-product export, the single product's reports and the overview share
				// this one zip file.
				if (isSameproduct) {
					String outputFileName = ObjectFactory.getServiceProperty("export.output_dir", "")
							+ getExportFileName() + ".zip";
					setOutputStream(ObjectFactory.getInstance().getFileAdapter().writeUserFile(outputFileName));
					setOutFileName(outputFileName);
				}
				// Passes true for every mode but 3, so the total entry count includes one more for
				// the overview.
				createZipForIndividualReports(exportMode != 3);
				// Mode 3 has no overview, and a cancelled or stopped export ends here after the
				// individual reports.
				if (exportMode == 3
						|| exportAdapter.getExportStatus(getExportId()).equals("CANCELLING")
						|| exportAdapter.getExportStatus(getExportId()).equals("STOPPED")) {
					setExportcomplete(true);
					return;
				}

				// The cast requires the output stream to be a ZipOutputStream at this point; the
				// product's entry is closed and the Overview entry opens in the same archive.
				if (isSameproduct) {
					zipOutputStream = (ZipOutputStream) getOutputStream();
					zipOutputStream.closeEntry();
					zipOutputStream.putNextEntry(
							ExportManager.getZipParams("Overview." + getType(), getPassword()));
				} else {
					// Otherwise the overview is a separate Overview.<type> file in the output
					// directory.
					setOutFileName(ObjectFactory.getServiceProperty("export.output_dir", "") + "Overview."
							+ getType());
				}
				// Checked again before the overview, which can poll for up to the wait interval
				// per group.
				if (exportAdapter.getExportStatus(getExportId()).equals("CANCELLING")) {
					return;
				}
				setOverviewExportData();
			}

			// The password is cleared only after the overview is built, because
			// generateGroupExport may have set it.
			if (getType().equals("csv")) {
				setPassword(null);
			}
		} catch (Exception e) {
			try {
				exportAdapter.updateExportStatus(getExportId(), "FAILED");
			} catch (Exception ex) {
				logger.log(Level.INFO, "Exception occured while closing Stream", e);
			}
			logger.log(Level.INFO, "Exception occured during Compliance Export Export ID : {0} Reason {1}",
					new Object[] { exportId, e });
			throw new Exception("FAILED");
		}
	}

	private void setScheduleExportData(JSONObject scheduleExportData) {
		this.scheduleExportData = scheduleExportData;
	}

	@Override
	public JSONObject getIndexParams() throws Exception {
		JSONObject jsonObject = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(getLocale());
		if ("pdf".equalsIgnoreCase(getType())) {
			JSONArray tableValues = new JSONArray();
			tableValues.put(new JSONObject().put(rb.getString("ads.compliance.export.fromTime"),
					getDateTimefromSeconds(getExportUnixTime("startDate", "startTime"))));
			tableValues.put(new JSONObject().put(rb.getString("ads.compliance.export.toTime"),
					getDateTimefromSeconds(getExportUnixTime("endDate", "endTime"))));
			tableValues.put(new JSONObject().put(rb.getString("ads.compliance.export.generateTime"),
					getDateTimefromSeconds(getStartedTime())));
			jsonObject.put("tableValues", tableValues);
			jsonObject.put("reportName", super.getExportName());
			// The image path is the server.home system property, a file separator and the
			// export.main_image service property.
			jsonObject.put("indexImagePath",
					System.getProperty("server.home") + File.separator + ObjectFactory.getServiceProperty("export.main_image", ""));
			return jsonObject;
		} else {
			return jsonObject;
		}
	}

	public boolean isSameproduct() {
		return isSameproduct;
	}

	/**
	 * Builds a query Criteria from the identifiers that the mode requires and limits it to running
	 * products. It then loads the report rows and hands them to getExportReportData. When the
	 * required identifier is missing or no rows match, it throws status 7427.
	 */
	private void populateExportData(JSONObject requestObject, int exportMode) throws Exception {

		Criteria criteria;
		DataObject dataObject = null;
		ComplianceUtils.preProcessJSONForDataRequest(requestObject);

		ArrayList<Long> runningProductIdsList = ComplianceUtils.getRunningProductIdsOfAllReports();
		// isSameproduct needs both exactly one running product and CommonUtil.isSameProduct; with
		// two running products it stays false.
		if (runningProductIdsList.size() == 1) {
			if (CommonUtil.isSameProduct(runningProductIdsList.get(0))) {
				isSameproduct = true;
			}
		}

		// Every mode's query is limited to ComplianceReportGroup rows of these running products.
		Long[] runningProductIdsArray = runningProductIdsList.toArray(new Long[runningProductIdsList.size()]);
		Criteria runningProductCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "PRODUCT_ID"),
				runningProductIdsArray, 8);

		switch (exportMode) {
			case 1: // selected report of a tab in a layout
			case 5: // entire layout (all tabs) selected reports export
				// The tab list is widened by the report list, so TAB_IDS [11,12] with REPORT_IDS
				// [5] matches rows in tab 11 or 12, or report 5. String.valueOf followed by
				// parsing accepts both a JSON array and its string form.
				if (requestObject.has("TAB_IDS")) {
					JSONArray tabIdsArray = new JSONArray(String.valueOf(requestObject.get("TAB_IDS")));
					Long[] tabIds = JSONUtil.toLongArray(tabIdsArray);
					criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabIds, 8);
					if (requestObject.has("REPORT_IDS")) {
						JSONArray reportIdsArray = new JSONArray(String.valueOf(requestObject.get("REPORT_IDS")));
						Long[] reportIds = JSONUtil.toLongArray(reportIdsArray);
						criteria = criteria.or(new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"),
								reportIds, 8));
					}
				} else if (requestObject.has("TAB_ID")) {
					// A single tab is used only when TAB_IDS is absent.
					long tabId = requestObject.getLong("TAB_ID");
					criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0);
				} else {
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
				break;
			case 2: // component detail
				if (requestObject.has("CONTAINER_ID")) {
					long groupId = requestObject.getLong("CONTAINER_ID");
					criteria = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), groupId,
							0);
				} else {
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
				break;
			case 4: // entire Layout
			case 0: // current Report
				if (requestObject.has("LAYOUT_ID")) {
					long layoutId = requestObject.getLong("LAYOUT_ID");
					criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId,
							0);
				} else {
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
				break;
			default: // All Reports
				// Covers mode 3 and every mode not listed above. REPORT_IDS takes precedence over
				// a single REPORT_ID.
				if (requestObject.has("REPORT_IDS")) {
					JSONArray reportIdsArray = new JSONArray(String.valueOf(requestObject.get("REPORT_IDS")));
					Long[] reportIds = JSONUtil.toLongArray(reportIdsArray);
					criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportIds,
							8);
				} else if (requestObject.has("REPORT_ID")) {
					Long reportId = requestObject.getLong("REPORT_ID");
					criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId,
							0);
				} else {
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
				break;
		}
		String exportName = null;
		// Applies to every mode, so tab, container and report selections are limited to the given
		// layout.
		if (requestObject.has("LAYOUT_ID")) {
			criteria = criteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"),
					requestObject.getLong("LAYOUT_ID"), 0));
		}
		dataObject = ComplianceUtils.getReportDO(criteria.and(runningProductCriteria));
		if (dataObject != null) {
			try {
				exportName = getExportReportData(dataObject, requestObject);
			} catch (DataAccessException e) {
				logger.log(Level.INFO, "Exception occured during compliance Export", e);
				throw BaseStatusCode.getBaseStatusCode(7429);
			}
			// A null name means no matching report and group rows came back. productsUnderATab
			// gets the criteria without the running-product filter, so products filtered out above
			// are found here. The first failing product gives 1000, 1001 or 1002; otherwise the
			// result is 7427.
			if (exportName == null) {
				HashSet<Long> productIdsForCriteriaSet = ComplianceUtils.productsUnderATab(criteria);
				for (Long productId : productIdsForCriteriaSet) {
					if (!ComplianceUtils.isProductIntegrated(productId)) { // Product is not integrated
						throw BaseStatusCode.getBaseStatusCode(1000);
					} 
					else if (!runningProductIdsList.contains(productId)) { // Product is not running
						throw BaseStatusCode.getBaseStatusCode(1001);
					} 
					else if (!ComplianceHandler.isProductVersionSupported(productId)) {
						// Product version is mismatched
						throw BaseStatusCode.getBaseStatusCode(1002);
					}
				}
				throw BaseStatusCode.getBaseStatusCode(7427); // no data present
			}
			try {
				// The name is a resource key. If the lookup fails, the failure is logged at FINE,
				// setExportName is skipped and the job keeps the EXPORT_NAME from the request.
				exportName = I18N.getInstance().getBundle(getLocale()).getString(exportName);
				setExportName(exportName);
				// The adapter always records the ".zip" file name, whichever mode is used.
				exportAdapter.setExportName(getExportId(), getExportFileName() + ".zip");
			} catch (Exception ex) {
				logger.log(Level.FINE, "Exception occured during compliance Export setting Export Name", ex);
			}

		} else {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	/**
	 * Builds one report JSON, computes the criteria once per component and adds the report to the
	 * product's list in exportData. Returns true only when a group array was given, which happens
	 * in every mode but 3.
	 */
	private boolean addReportData(JSONObject requestJSON, JSONArray reportGroupArray, Row reportRow, Long productId,
			Long componentId, boolean isMultipleRequest, ADSResourceBundle resourceBundle) throws JSONException, BaseStatusCode {
		boolean reportAddedToExportData;
		JSONObject report = new JSONObject();
		Long reportId = (Long) reportRow.get("REPORT_ID");
		report.put("REPORT_ID", reportId);
		report.put("PRODUCT_REPORT_NAME", reportRow.get("PRODUCT_REPORT_NAME").toString());
		// REPORT_NAME holds the translated text, while EXPORT_REPORT_NAME keeps the raw key, which
		// generateGroupExport translates later.
		String reportName = (String) reportRow.get("REPORT_NAME");
		String exportName = reportName;
		reportName = resourceBundle.getString(reportName);

		report.put("REPORT_NAME", reportName);
		report.put("EXPORT_REPORT_NAME", exportName);
		report.put("COMPONENT_ID", componentId);
		JSONObject reportCriteria = null;

		// Only the first report of a component builds the criteria; for later reports of that
		// component, reportCriteria stays null and the stored map entry is used.
		if (!reportGroupCriteriaMap.containsKey(componentId)) {
			JSONObject reportCriteriaRequestJSON = new JSONObject();
			// get throws JSONException when LAYOUT_ID is missing, so every request that reaches
			// this point needs it.
			reportCriteriaRequestJSON.put("LAYOUT_ID", requestJSON.get("LAYOUT_ID"));
			if (requestJSON.has("TAB_ID")) {
				reportCriteriaRequestJSON.put("TAB_ID", requestJSON.get("TAB_ID"));
			} else if (requestJSON.has("CONTAINER_ID")) {
				reportCriteriaRequestJSON.put("CONTAINER_ID", requestJSON.get("CONTAINER_ID"));
			}
			if (requestJSON.has("REPORT_ID")) {
				reportCriteriaRequestJSON.put("REPORT_ID", requestJSON.get("REPORT_ID"));
			}
			if (requestJSON.has("REPORT_CRITERIA")) {
				reportCriteriaRequestJSON.put("REPORT_CRITERIA", requestJSON.getJSONObject("REPORT_CRITERIA"));
			}

			// With a selected child component, the criteria are first fetched unforced. If
			// SELECTED_ELEMENTS contains that component, they are fetched again with force and the
			// component. For example, SELECTED_ELEMENTS ["7","9"] with SELECTED_COMPONENT 9
			// refetches; with 8 the criteria become {}, which createZipForIndividualReports skips
			// because it is empty.
			if (requestJSON.has("SELECTED_COMPONENT") && ComplianceHandler.hasChildComponents(productId)) {
				boolean forceFetchFromProduct = false;
				reportCriteria = ComplianceUtils.getReportCriteria(productId, reportCriteriaRequestJSON, forceFetchFromProduct);
				if (reportCriteria.has("SELECTED_ELEMENTS")) {
					JSONArray selectedElements = reportCriteria.getJSONArray("SELECTED_ELEMENTS");
					for (int i = 0; i < selectedElements.length(); i++) {
						// The element is compared as a Long, so a non-numeric element throws
						// NumberFormatException.
						if (new Long(String.valueOf(selectedElements.get(i)))
								.equals(requestJSON.getLong("SELECTED_COMPONENT"))) {
							forceFetchFromProduct = true;
							reportCriteriaRequestJSON.put("SELECTED_COMPONENT", requestJSON.getLong("SELECTED_COMPONENT"));
							break;
						}
					}
				}
				reportCriteria = forceFetchFromProduct
						? ComplianceUtils.getReportCriteria(productId.longValue(), reportCriteriaRequestJSON, forceFetchFromProduct)
						: new JSONObject();

			} else {
				reportCriteria = ComplianceUtils.getReportCriteria(productId, reportCriteriaRequestJSON, false);
			}
			// For a request that is not scheduled, the request's REPORT_CRITERIA is joined onto
			// the product criteria through JSONUtil.appendJSON. Otherwise it is removed from the
			// shared request, so later components no longer see it.
			if (requestJSON.has("REPORT_CRITERIA") && !isScheduled()) {
				JSONObject reportCriteriaWithoutAdditionalCriteria = requestJSON.getJSONObject("REPORT_CRITERIA");
				reportCriteria = JSONUtil.appendJSON(reportCriteria, reportCriteriaWithoutAdditionalCriteria);
			} else {
				requestJSON.remove("REPORT_CRITERIA");
			}
		}

		report.put("PRODUCT_ID", productId);
		report.put("IS_MULTIPLE_REQUEST", isMultipleRequest);
		report.put("IS_SCHEDULED", isScheduled());
		JSONObject reportJSONObject = null;
		JSONArray reportArray = null;
		// DATE is taken only when a product is first seen; later reports of the same product reuse
		// that entry.
		if (exportData.has(productId.toString())) {
			reportJSONObject = exportData.optJSONObject(productId.toString());
			reportArray = reportJSONObject.optJSONArray("REPORT_LIST");

		} else {
			reportArray = new JSONArray();
			reportJSONObject = new JSONObject();
			if (requestJSON.has("DATE")) {
				reportJSONObject.put("DATE", requestJSON.optJSONObject("DATE"));
			}
		}
		if (requestJSON.has("SELECTED_COMPONENT") && ComplianceHandler.hasChildComponents(productId)) {
			reportJSONObject.put("SELECTED_COMPONENT", requestJSON.getLong("SELECTED_COMPONENT"));
		}
		// For a multiple-request group, each element in GROUP_DATA becomes its own criteria with
		// SELECTED_ELEMENTS holding only that element's id. For example, two groups holding 2 and
		// 1 elements give 3 criteria. A display name is added only when an element has one, so
		// CRITERIA_NAME lines up with CRITERIA_LIST by index only when every element has one.
		if (isMultipleRequest && (isScheduled() || isMultiTabRequest())
				&& !reportGroupCriteriaMap.containsKey(componentId) && (reportCriteria != null && reportCriteria.has("GROUP_DATA"))) {
			JSONArray criteriaArray = new JSONArray();
			JSONArray displayNameArray = new JSONArray();
			JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
			for (int i = 0; i < groupArray.length(); i++) {
				JSONObject groupObject = groupArray.getJSONObject(i);
				JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
				for (int j = 0; j < elementsArray.length(); j++) {
					JSONObject element = elementsArray.getJSONObject(j);
					JSONArray selectedElement = new JSONArray();
					String elementId = element.optString("ELEMENT_ID", null);
					selectedElement.put(elementId);
					// org.json's put removes the key when the value is null, so a criteria without
					// CRITERIA_NAME leaves the element without it.
					element.put("CRITERIA_NAME", reportCriteria.optString("CRITERIA_NAME", null));
					// Every other top-level criteria key is copied onto the element, and the
					// element is flagged with ADDITIONAL_CRITERIA.
					Iterator<String> keys = reportCriteria.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						if (!key.equalsIgnoreCase("GROUP_DATA") && !key.equalsIgnoreCase("SELECTED_ELEMENTS")
								&& !key.equalsIgnoreCase("CRITERIA_NAME")) {
							element.put(key, reportCriteria.get(key));
							element.put("ADDITIONAL_CRITERIA", true);
						}
					}
					element.put("SELECTED_ELEMENTS", selectedElement);
					criteriaArray.put(element);
					if(element.has("ELEMENT_DISPLAY_NAME")){
						displayNameArray.put(element.optString("ELEMENT_DISPLAY_NAME", null));
					}
				}
			}
			reportCriteria.remove("GROUP_DATA");
			JSONObject criteriaObject = new JSONObject();
			criteriaObject.put("CRITERIA_LIST", criteriaArray);
			criteriaObject.put("CRITERIA_NAME",displayNameArray );
			reportGroupCriteriaMap.put(componentId, criteriaObject);
		} else {
			// Every other case stores a single criteria entry for the component.
			if (!reportGroupCriteriaMap.containsKey(componentId)) {
				JSONArray criteriaArray = new JSONArray();
				JSONArray selectedElementName=new JSONArray();
				// A scheduled or multi-tab group that is not a multiple request selects all its
				// elements in one criteria, so elements 3, 4 and 5 give SELECTED_ELEMENTS
				// ["3","4","5"]; CRITERIA_NAME is filled only on this path.
				if ((isScheduled() || isMultiTabRequest()) && reportCriteria != null && reportCriteria.has("GROUP_DATA")) {
					JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
					JSONArray selectedElement = new JSONArray();
					for (int i = 0; i < groupArray.length(); i++) {
						JSONObject groupObject = groupArray.getJSONObject(i);
						JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
						for (int j = 0; j < elementsArray.length(); j++) {
							JSONObject element = elementsArray.getJSONObject(j);
							if (element.has("ELEMENT_ID")) {
								String elementId = element.get("ELEMENT_ID").toString();
								selectedElement.put(elementId);
							}
							if (element.has("ELEMENT_DISPLAY_NAME")) {
								selectedElementName.put(element.optString("ELEMENT_DISPLAY_NAME",null));
							}
						}
					}
					reportCriteria.put("SELECTED_ELEMENTS", selectedElement);
				} else {
					// Otherwise the extra keys of each selected element are copied onto the
					// top-level criteria, except the id, backup id and display name; when two
					// selected elements share a key, the later one wins. An exception is logged
					// and the criteria are kept as they were.
					if (reportCriteria.has("GROUP_DATA") && reportCriteria.has("SELECTED_ELEMENTS")) {
						JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
						JSONArray selectedElement = reportCriteria.getJSONArray("SELECTED_ELEMENTS");
						ArrayList<String> selectedElementsList = new ArrayList<>();
						if (selectedElement.length() > 0) {
							try {
								String[] selectedElements = JSONUtil.getStringArray(selectedElement);
								selectedElementsList = new ArrayList<>(Arrays.asList(selectedElements));
								for (int i = 0; i < groupArray.length(); ++i) {
									JSONObject groupObject = groupArray.getJSONObject(i);
									JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
									for (int j = 0; j < elementsArray.length(); j++) {
										JSONObject element = elementsArray.getJSONObject(j);
										String elementId = String.valueOf(element.get("ELEMENT_ID"));
										if (selectedElementsList.contains(elementId)) {
											Iterator keys = element.keys();
											while (keys.hasNext()) {
												String key = (String)keys.next();
												if (!key.equalsIgnoreCase("ELEMENT_ID") && !key.equalsIgnoreCase("ELEMENT_BACKUP_ID") && !key.equalsIgnoreCase("ELEMENT_DISPLAY_NAME")) {
													reportCriteria.put(key, element.get(key));
												}
											}
										}
										}
								}
							} catch (Exception e) {
								logger.log(Level.INFO, "Exception occured during compliance Export", e);
							}
						}
					}
				}
				// GROUP_DATA is dropped before the criteria are stored.
				reportCriteria.remove("GROUP_DATA");
				criteriaArray.put(reportCriteria);
				JSONObject criteriaObject = new JSONObject();
				criteriaObject.put("CRITERIA_LIST", criteriaArray);
				criteriaObject.put("CRITERIA_NAME",selectedElementName);
				reportGroupCriteriaMap.put(componentId, criteriaObject);
			}
		}
		if (requestJSON.has("ADDITIONAL_PARAMS")) {
			report.put("ADDITIONAL_PARAMS", requestJSON.get("ADDITIONAL_PARAMS"));
		}
		// New product entries are stored here; for an existing entry, the same objects are put
		// back.
		if (reportArray != null) {
			reportArray.put(report);
			reportJSONObject.put("REPORT_LIST", reportArray);
			exportData.put(productId.toString(), reportJSONObject);
		}
		// In mode 3 the group array is null and the report lives only in exportData.
		if (reportGroupArray != null) {
			reportGroupArray.put(report);
			reportAddedToExportData = true;
		} else {
			reportAddedToExportData = false;
		}

		return reportAddedToExportData;
	}

	/**
	 * Walks the group rows, checks each product once and adds every report of each component
	 * through addReportData. In every mode but 3 it also records a group entry. Returns the export
	 * name taken from the rows, or null when either table has no rows.
	 */
	private String getExportReportData(DataObject dataObject, JSONObject requestJSON) throws Exception {
		JSONArray reportArray = null;
		String exportName = null;
		HashSet<Long> workingProductIdsSet = new HashSet<>();
		ADSResourceBundle rb = null;
		try {
			rb = I18N.getInstance().getBundle(getLocale());
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occured while getting resource bundle", ex);
		}
		if (dataObject != null && dataObject.size("ComplianceReportDetails") > 0 && dataObject.size("ComplianceReportGroup") > 0) {

			Iterator<Row> reportGroupRowIterator = dataObject.getRows("ComplianceReportGroup");
			// A multi-tab request drops the request's REPORT_CRITERIA, both at the top level and
			// inside "criteria", so each component's criteria come from its product.
			if (exportMode != 3 && !isSameproduct()) { // export mode - current Report : 0 , selected report : 1 , component
														// detail:2, All reports : 3
				requestJSON.remove("REPORT_CRITERIA");
				if (requestJSON.has("criteria")) {
					JSONObject criteriaJSON = requestJSON.getJSONObject("criteria");
					criteriaJSON.remove("REPORT_CRITERIA");
				}
				setMultiTabRequest(true);
			}
			while (reportGroupRowIterator.hasNext()) {
				Row reportGroupRow = reportGroupRowIterator.next();
				long productId = (Long) reportGroupRow.get("PRODUCT_ID");
				// The integration and running checks run once per product; the first failure stops
				// the whole export with 1000 or 1001.
				if (!workingProductIdsSet.contains(productId)) {
					if (!ComplianceUtils.isProductIntegrated(productId)) { // Product is not integrated
						throw BaseStatusCode.getBaseStatusCode(1000);
					} else { // Product is not running
						if (!ComplianceUtils.isProductRunning(productId)) {
							throw BaseStatusCode.getBaseStatusCode(1001);
						}
					}
				}
				workingProductIdsSet.add(productId);
				Long componentId = (Long) reportGroupRow.get("COMPONENT_ID");
				String scheduledExportType = (String) reportGroupRow.get("SCHEDULED_EXPORT_CRITERIA_TYPE");
				// A group counts as a multiple request only when its type is MULTIPLE_REQUEST,
				// compared ignoring case.
				boolean isMultipleRequest = "MULTIPLE_REQUEST".equalsIgnoreCase(scheduledExportType);
				Row reportComponentRow = dataObject.getRow("ADSModuleVsComponent",
						new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentId, 0));
				String groupName = (String) reportComponentRow.get("COMPONENT_NAME");

				// Each group gets a new report array, and COMPONENT_ID is written onto the shared
				// request so addReportData can build its criteria request.
				if (getExportMode() != 3) { // export mode - current Report : 0 , selected report : 1 , component
											// detail:2, All reports : 3
					reportArray = new JSONArray();
					requestJSON.put("COMPONENT_ID", componentId);
				}
				// Taken only from the first group: the component name in mode 2, the layout name
				// in modes 0, 1, 4 and 5, and the first report name in mode 3.
				if (exportName == null) {
					if (getExportMode() == 2) { // component detail
						exportName = groupName;
					} else if (getExportMode() == 1 || getExportMode() == 5) { // selected reports
						Row tabRow = dataObject.getRow("ADSLayout");
						exportName = (String) tabRow.get("LAYOUT_NAME");
					} else if (getExportMode() == 0 || getExportMode() == 4) { // current report, entire layout
						Row tabRow = dataObject.getRow("ADSLayout");
						exportName = (String) tabRow.get("LAYOUT_NAME");
					}
				}
				groupName = rb.getString(groupName);
				Iterator<Row> reportRows = dataObject.getRows("ComplianceReportDetails",
						new Criteria(Column.getColumn("ComplianceReportDetails", "COMPONENT_ID"), componentId, 0));
				while (reportRows.hasNext()) {
					Row reportRow = reportRows.next();
					if (exportName == null && getExportMode() == 3) { // All reports
						exportName = rb.getString((String) reportRow.get("REPORT_NAME"));
					}
					Long reportId = (Long) reportRow.get("REPORT_ID");
					// REPORT_ID on the shared request is overwritten for each report and keeps the
					// last value afterwards.
					requestJSON.put("REPORT_ID", reportId);
					addReportData(requestJSON, reportArray, reportRow, productId, componentId, isMultipleRequest, rb);
				}
				// The group entry drives setOverviewExportData. "criteria" is copied through a
				// string round trip, so the group holds its own object, separate from the request.
				if (getExportMode() != 3) {
					JSONObject reportGroupJSON = new JSONObject();
					reportGroupJSON.put("PRODUCT_ID", productId);
					reportGroupJSON.put("GROUP_ID", componentId);
					reportGroupJSON.put("COMPONENT_ID", componentId);
					reportGroupJSON.put("LAYOUT_ID", requestJSON.optLong("LAYOUT_ID"));
					reportGroupJSON.put("IS_GRAPH_FORMAT_REQUIRED", false);
					reportGroupJSON.put("GROUP_NAME", groupName);
					reportGroupJSON.put("IS_MULTIPLE_REQUEST", isMultipleRequest);
					reportGroupJSON.put("IS_SCHEDULED", isScheduled());
					if (requestJSON.has("criteria")) {
						reportGroupJSON.put("criteria", new JSONObject(String.valueOf(requestJSON.get("criteria"))));
					}

					reportGroupJSON.put("REPORT_LIST", reportArray);
					// get throws when the request has no UNIQUE_ID.
					reportGroupJSON.put("UNIQUE_ID", requestJSON.get("UNIQUE_ID"));
					if (requestJSON.has("ADDITIONAL_PARAMS")) {
						reportGroupJSON.put("ADDITIONAL_PARAMS", requestJSON.get("ADDITIONAL_PARAMS"));
					}
					exportGroupData.add(reportGroupJSON);
				}
			}
		}

		// Sets the total to the number of products; createZipForIndividualReports replaces it
		// later.
		exportAdapter.updateTotalEntries(getExportId(), exportData.length());
		return exportName;
	}

	@Override
	public List<ExportItem> getExportItems(){
		return exportItemList;
	}

	/**
	 * Always returns true, and failures are only logged. It counts one exported entry, skips
	 * post-processing for same-product exports and mode 4, and saves history and sends mail only
	 * for scheduled exports.
	 */
	@Override
	public boolean completeModuleExport() {
		try {
			updateExportedEntries(1);
			if (!isSameproduct() && getExportMode() != 4) {
				ComplianceHandler.postExportProcess(this);
			}
			if (isScheduled) {
				ComplianceHandler.saveHistoryandSendMail(this);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured during Compliance Export ", e);
		}
		return true;
	}

	/**
	 * For each product it builds one request that holds every report once for each non-empty
	 * criteria, sends it to the product through ComplianceHandler.getComplianceData with the job's
	 * output stream, and then calls trackExportStatus.
	 */
	private void createZipForIndividualReports(boolean isOverViewExport) throws Exception {

		JSONObject exportData = getExportData();

		if (!isSameproduct) {
			// For a multi-product export the total is the number of products, plus one when an
			// overview follows.
			exportAdapter.updateTotalEntries(getExportId(), exportData.length() + (isOverViewExport == true ? 1:0));
		}
		for (Iterator<String> itr = exportData.keys(); itr.hasNext();) {
			Properties params = new Properties();
			Long productId = Long.parseLong(itr.next());
			JSONObject requestJSON = new JSONObject();
			requestJSON.put("PRODUCT_ID", productId);
			requestJSON.put("EXPORT_ID", getExportId());
			JSONObject reportObject = exportData.optJSONObject(productId.toString());
			requestJSON.put("DATE", reportObject.optJSONObject("DATE"));
			requestJSON.put("FORMAT", getType());
			requestJSON.put("LOCALE", getLocale());
			requestJSON.put("USER_ID", getUserId());
			JSONArray reportList = reportObject.optJSONArray("REPORT_LIST");
			// A same-product export has only one product key, so this total of that product's
			// reports, plus one when an overview follows, is set once.
			if (isSameproduct) {
				exportAdapter.updateTotalEntries(getExportId(), reportList.length() + (isOverViewExport == true ? 1 :0));
			}
			JSONArray newReportList = new JSONArray();
			// A report whose component has 3 criteria gives 3 entries, so 2 such reports give 6.
			for (int i = 0; i < reportList.length(); i++) {
				JSONObject report = reportList.getJSONObject(i);
				Long componentId = report.getLong("COMPONENT_ID");
				JSONObject criteriaObject = reportGroupCriteriaMap.get(componentId);

				if (criteriaObject != null) {
					JSONArray criteriaArray = criteriaObject.getJSONArray("CRITERIA_LIST");
					for (int j = 0; j < criteriaArray.length(); j++) {
						JSONObject reportCriteriaObject = criteriaArray.getJSONObject(j);
						if (reportCriteriaObject.length() > 0) {
							report.put("REPORT_CRITERIA", reportCriteriaObject);
							// Copies the listed keys into a new object, so each entry keeps its
							// own REPORT_CRITERIA while report is reused for the next criteria.
							newReportList.put(new JSONObject(report, JSONUtil.getJSONKeys(report)));
						}
					}
				}
			}

			// A product whose criteria are all empty gets no request at all.
			if (newReportList.length() > 0) {
				requestJSON.put("TIME_ZONE", getTimeZone().getID());
				requestJSON.put("REPORT_LIST", newReportList);
				if (reportObject.has("SELECTED_COMPONENT") && ComplianceHandler.hasChildComponents(productId)) {
					requestJSON.put("SELECTED_COMPONENT", reportObject.getLong("SELECTED_COMPONENT"));
				}
				requestJSON.put("IS_SCHEDULED", isScheduled());
				// The whole request is sent URL-encoded as the "request" parameter next to the
				// operation name and the header flag.
				params.put("request", URLEncoder.encode(requestJSON.toString()));
				params.put("EXPORT_OPERATION", "EXPORT_REPORT");
				params.put("includeHeaders", "true");
				try {
					ComplianceHandler.getComplianceData(productId, "COMPLIANCE_EXPORT", requestJSON, params, getOutputStream());
				} catch (Exception e) {
					// Any failure of a product becomes status 7428 and stops the remaining
					// products; the original cause is dropped.
					throw BaseStatusCode.getBaseStatusCode(7428);
				}
			}

		}
		ComplianceHandler.trackExportStatus(this, exportAdapter);
	}

	/**
	 * Asks for the group's overview data and polls until the status leaves NOT_STARTED, STARTED or
	 * RUNNING. It returns false on timeout, failure, null data or interruption. On success it sets
	 * the password and adds a chart (pdf only) and a table to exportItemList, and it also returns
	 * true when there are no rows.
	 */
	private boolean generateGroupExport(JSONObject jsonObject, String groupName, Long startTime, String criteriaStringForExport,
			Locale locale, boolean isLastEntry) throws Exception {

		ADSResourceBundle rb = null;
		try {
			rb = I18N.getInstance().getBundle(locale);
		} catch (Exception ex) {
			logger.log(Level.FINE, "Exception in getting resource bundle", ex);
		}
		boolean exportFileCanBeGenerated = false;
		jsonObject.put("GENERATE_NOW", true);
		jsonObject.put("IS_SCHEDULED", isScheduled());
		// When the product entry holds a selected component and the product has child components,
		// the request carries it, just as addReportData records it.
		if (exportData.getJSONObject(String.valueOf(jsonObject.get("PRODUCT_ID"))).has("SELECTED_COMPONENT")
				&& ComplianceHandler.hasChildComponents(jsonObject.optLong("PRODUCT_ID", -1))) {
			jsonObject.put("SELECTED_COMPONENT", exportData.getJSONObject(String.valueOf(jsonObject.get("PRODUCT_ID")))
					.getLong("SELECTED_COMPONENT"));
		}
		JSONObject complianceGroupData = ComplianceHandler.getReportGroupOverviewData(getUserId(), jsonObject, locale);
		// Only the first call sends GENERATE_NOW true; the polls below reuse this object with
		// false.
		jsonObject.put("GENERATE_NOW", false); // For further usage
		if (complianceGroupData != null) {
			while (!exportFileCanBeGenerated) {
				// Data without REPORT_STATUS counts as ready at once.
				if (!complianceGroupData.has("REPORT_STATUS") || !complianceGroupData.has("REPORT_STATUS")) {
					exportFileCanBeGenerated = true;
					break;
				}
				ComplianceConstants.OnDemandReportStatus onDemandReportStatus = ComplianceConstants.OnDemandReportStatus
						.getOnDemandReportStatus(complianceGroupData.optString("REPORT_STATUS", null));
				if (onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.RUNNING)
						|| onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.STARTED)
						|| onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.NOT_STARTED)) {
					exportFileCanBeGenerated = false;
					// The start time is shared by every criteria of a group, so with start T all
					// calls return false after T + 3,600,000 ms.
					if (startTime + waitInterval < System.currentTimeMillis()) {
						return false; // time out
					}
					try {
						Thread.sleep(sleepInterval);
						complianceGroupData = ComplianceHandler.getReportGroupOverviewData(getUserId(), jsonObject, locale);
						if (complianceGroupData == null) {
							return false;
						}
					} catch (InterruptedException e) {
						logger.log(Level.FINE, "Exception occured during compliance Export : ondemand report", e);
						return false;
					}
				} else if (onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.FAILED)) {
					return false;
				} else {
					exportFileCanBeGenerated = true;
				}
			}

			if (exportFileCanBeGenerated) {
				// A same-product response that carries EXPORT_PASSWORD sets the password.
				// Otherwise the configured password adapter is used, and without one the password
				// stays as it was.
				if (isSameproduct && complianceGroupData.has("EXPORT_PASSWORD")) {
					setPassword(complianceGroupData.optString("EXPORT_PASSWORD", null));
				} else {
					ExportPasswordAdapter passwordAdapter = (ExportPasswordAdapter) ObjectFactory.getInstance()
							.getImpl("EXPORT_PASSWORD_IMPL_CLASS", true);
					if (passwordAdapter != null) {
						setPassword(passwordAdapter.getPassword(getUserId()));
					}
				}

				JSONArray groupDataArray = complianceGroupData.optJSONArray("RESPONSE_DATA");
				if (groupDataArray != null && groupDataArray.length() > 0) {
					JSONArray dataList = new JSONArray();
					HashMap<String, JSONArray> reportHeadersI18N = new HashMap<>();
					// pdf rows are REPORT_NAME/COUNT objects for the chart and table. csv rows are
					// single "data" lines, with the header "REPORT_NAME,COUNT" before the first,
					// for example "Logons,12". A missing COUNT gives "0".
					for (int i = 0; i < groupDataArray.length(); i++) {
						JSONObject dataObject = new JSONObject();
						JSONObject reportObject = groupDataArray.optJSONObject(i);
						if (reportObject != null) {
							String reportName = reportObject.optString("EXPORT_REPORT_NAME");
							if (rb != null) {
								reportName = rb.getString(reportName);
							}
							String count = "0";
							if (reportObject.has("COUNT")) {
								count = reportObject.opt("COUNT").toString();
							}

							if (getType().equals("pdf")) {
								dataObject.put("REPORT_NAME", reportName);
								dataObject.put("COUNT", count);
								dataList.put(dataObject);
							} else {
								if (i == 0) {
									dataList.put(new JSONObject().put("data", "REPORT_NAME,COUNT"));
								}
								dataList.put(new JSONObject().put("data", reportName + "," + count));
							}

						}
					}

					if (dataList.length() > 0) {
						// The criteria text goes after the group name, on a new line.
						String criteria = criteriaStringForExport != null ? "\n" + criteriaStringForExport : "";
						if (getType().equals("pdf")) {
							// The chart is wrapped as a one-element list, so the image goes
							// through the same list data source as the table.
							BufferedImage imageFile = createChart(dataList);
							DataSource dataSource = new ListDataSource();
							ExportItem graphexportItem = new ExportItem();
							ComplianceExportDataList complianceExportDataList = new ComplianceExportDataList(new JSONArray().put(imageFile));
							dataSource.init(0, getExportId(), complianceExportDataList);
							graphexportItem.setDataSource(dataSource);
							graphexportItem.setTitle(groupName + criteria);
							graphexportItem.setType("ITEM_IMAGE");
							exportItemList.add(graphexportItem);
						}

						DataSource tableDataSource = new ListDataSource();
						ComplianceExportDataList complianceExportDataList = new ComplianceExportDataList(dataList);
						tableDataSource.init(0, getExportId(), complianceExportDataList);
						JSONObject tableParams = new JSONObject();
						JSONObject headers = new JSONObject();
						headers.put("1", "REPORT_NAME");
						headers.put("2", "COUNT");
						tableParams.put("headers", headers);
						tableParams.put("tableType", "linear");
						// Every table except the last group's last one ends with a page break; the
						// caller sets isLastEntry.
						tableParams.put("addPageBreak", !isLastEntry);
						ExportItem exportTableItem = new ExportItem();
						exportTableItem.setDataSource(tableDataSource);
						// Only csv titles the table, because in pdf the chart item already carries
						// the title.
						if (getType().equals("csv")) {
							exportTableItem.setTitle(groupName + criteria);
						} else {
							exportTableItem.setTitle(null);
						}
						exportTableItem.setType("ITEM_TABLE");
						exportTableItem.setParams(tableParams);
						exportItemList.add(exportTableItem);
					}
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Draws a 400 by 200 bar chart with one series per report name in a single empty category. It
	 * returns null if a JSONException occurs.
	 */
	private BufferedImage createChart(JSONArray dataList) {
		BufferedImage img = null;
		try {

			// create a dataset...
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			boolean isDataExists = false;
			for (int i = 0; i < dataList.length(); i++) {
				JSONObject data = dataList.getJSONObject(i);
				String reportName = data.get("REPORT_NAME").toString();
				String count = data.get("COUNT").toString();
				try {
					// Counts are read as Integer first and as Double when that fails, so "12.5"
					// gives 12.5. A non-numeric count throws NumberFormatException from the inner
					// catch, which the outer JSONException handler does not catch.
					Integer value = Integer.valueOf(count);
					if (value > 0 && !isDataExists) {
						isDataExists = true;
					}
					dataset.setValue(value, reportName, "");
				} catch (Exception ex) {
					Double value = Double.valueOf(count);
					if (value > 0 && !isDataExists) {
						isDataExists = true;
					}
					dataset.setValue(value, reportName, "");
				}
			}

			// create a chart...
			JFreeChart jfreechart = ChartFactory.createBarChart("", "Reports", "Count", dataset, PlotOrientation.VERTICAL, true, true,
					false);
			// When no count is above zero, for example "0" and "0", the value axis is hidden; a
			// single "12" keeps it.
			if (!isDataExists) {
				CategoryPlot plot = jfreechart.getCategoryPlot();
				ValueAxis range = plot.getRangeAxis();
				range.setVisible(false);
			}
			CategoryPlot plot = jfreechart.getCategoryPlot();
			plot.setBackgroundPaint(Color.WHITE);
			plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
			plot.setRangeGridlinePaint(Color.LIGHT_GRAY);

			// Set the maximum bar width
			BarRenderer br = (BarRenderer) plot.getRenderer();
			// JFreeChart reads this as a share of the available width, so a bar is at most 10%
			// wide.
			br.setMaximumBarWidth(0.10);

			// The default legend is replaced by a left-aligned flow legend at the bottom with a 10
			// point font.
			jfreechart.removeLegend();
			FlowArrangement hlayout = new FlowArrangement(HorizontalAlignment.LEFT, VerticalAlignment.CENTER, 20d, 0);
			LegendTitle legend = new LegendTitle(plot, hlayout, new ColumnArrangement());
			legend.setPosition(RectangleEdge.BOTTOM);
			legend.setItemFont(new Font(fontName, Font.PLAIN, 10));
			jfreechart.addLegend(legend);

			img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = img.createGraphics();
			jfreechart.draw(g2, new Rectangle2D.Double(0, 0, 400, 200), new ChartRenderingInfo());
			g2.dispose();
			return img;
		} catch (JSONException e) {
			logger.log(Level.FINE, "Exception occured while generating image for Export", e);
		}
		return img;
	}

	/**
	 * Works through exportGroupData until it is empty, building each group's overview items with
	 * generateGroupExport.
	 */
	private void setOverviewExportData() throws Exception {
		ArrayList<JSONObject> reportGroupList = getExportGroupData();
		long startTime = System.currentTimeMillis();
		ADSResourceBundle rb = null;
		try {
			rb = I18N.getInstance().getBundle(getLocale());
		} catch (Exception e) {
			logger.log(Level.FINE, "Exception occured while getting resource bundle", e);
		}
		while (reportGroupList.size() > 0) {
			// The index only advances by removal: a group is removed once it finishes, is skipped
			// or has no criteria. A single-criteria group whose generateGroupExport returns false
			// is also removed, and the next group gets a fresh start time, so this loop ends
			// once every group has been removed.
			for (int j = 0; j < reportGroupList.size();) {
				JSONObject jsonObject = reportGroupList.get(j);
				boolean isMultipleRequest = jsonObject.optBoolean("IS_MULTIPLE_REQUEST", false);
				Long componentId = jsonObject.getLong("COMPONENT_ID");
				JSONObject criteriaObject = reportGroupCriteriaMap.get(componentId);
				if (criteriaObject != null) {
					JSONArray criteriaNameArray = criteriaObject.getJSONArray("CRITERIA_NAME");
					JSONArray criteriaArray = criteriaObject.getJSONArray("CRITERIA_LIST");
					String groupName = jsonObject.optString("GROUP_NAME");
					if (rb != null) {
						groupName = rb.getString(groupName);
					}
					// Unlike the file name, hyphens are replaced and spaces kept, so
					// "Logon/Log-off" becomes "Logon_Log_off".
					groupName = groupName.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?|\"-]", "_");
					jsonObject.put("TIME_ZONE", getTimeZone().getID());
					jsonObject.put("GET_EXPORT_OVERVIEW_DATA", true);
					jsonObject.put("IS_SCHEDULED", isScheduled());
					// Scheduled or multi-tab multiple-request groups produce one overview for each
					// criteria and ignore the results. When CRITERIA_NAME is empty, the condition
					// skips the loop entirely, although the group is still removed.
					if ((isScheduled() || isMultiTabRequest()) && isMultipleRequest) {
						for (int i = 0; i < criteriaArray.length() && criteriaNameArray.length() > 0; i++) {
							JSONObject reportCriteria = criteriaArray.getJSONObject(i);
							jsonObject.put("REPORT_CRITERIA", reportCriteria);
							String criteriaStringForExport = rb.getString("ads.compliance.export.criteria") + " "
									+ criteriaNameArray.optString(i, null);
							generateGroupExport(jsonObject, groupName, startTime, criteriaStringForExport, getLocale(),
									i == criteriaArray.length() - 1 && reportGroupList.size() == 1);
						}
						reportGroupList.remove(jsonObject);
						startTime = System.currentTimeMillis();
					} else {
						// Other groups use only the first criteria, and an empty one produces
						// nothing.
						JSONObject reportCriteria = criteriaArray.getJSONObject(0);
						if (reportCriteria.length() > 0) {
							jsonObject.put("REPORT_CRITERIA", reportCriteria);
							// The group is removed on either outcome; only after false does the
							// next group get a new start time.
							if (generateGroupExport(jsonObject, groupName, startTime, null, getLocale(), reportGroupList.size() == 1)) {
								reportGroupList.remove(jsonObject);
							} else {
								reportGroupList.remove(jsonObject);
								startTime = System.currentTimeMillis();
							}
						} else {
							reportGroupList.remove(jsonObject);
						}
					}
				} else {
					reportGroupList.remove(jsonObject);
				}
			}
		}
	}

	public JSONObject getScheduleExportData() {
		return scheduleExportData;
	}

	public boolean isScheduled() {
		return isScheduled;
	}

	public void setScheduled(boolean scheduled) {
		isScheduled = scheduled;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * The argument is epoch milliseconds passed to Date. The pattern comes from the user's
	 * personal settings, with a default of yyyy-MM-dd HH:mm:ss, and the result is formatted in the
	 * job's time zone.
	 */
	private String getDateTimefromSeconds(Long milliseconds) {
		Date date = new Date(milliseconds);
		JSONObject personalizeSettings = PersonalizeUtil.getDateTimeFormat(getUserId(), getLocale(),
				getTimeZone().toString());
		DateFormat formatter = new SimpleDateFormat(personalizeSettings.optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"));
		formatter.setTimeZone(getTimeZone());
		return formatter.format(date);
	}

	/**
	 * Adds the delta and sends the cumulative total, so two calls with 1 send 1 and then 2.
	 */
	public void updateExportedEntries(int exportedEntries) throws Exception {
		this.exportedEntries += exportedEntries;
		exportAdapter.updateExportedEntries(getExportId(), this.exportedEntries);

	}
}

/*
 * Holds the settings of one export job and builds the cover-page data for PDF output; subclasses
 * supply the content through getExportItems. init must run first: it fills the job fields from a
 * JSON description, sets an optional password from a pluggable provider, then asks the subclass
 * for its items, sums their row counts and reports that sum through the export adapter.
 * getIndexParams later reads the date range, user, export id and total that init stored. The
 * design, page and start time fall back to defaults when they are read before being set.
 */
package com.calvodex.ads.fw.common.export;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.export.itext.design.ITextDesign;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;

import java.awt.Color;
import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExportData {
	
	protected static final String TO_TIME = "ads.export.toTime";
	protected static final String FROM_TIME = "ads.export.fromTime";
	protected static final String GENERATION_TIME = "ads.export.genTime";
	protected static final String TOTAL_NO_OF_LOGS = "ads.export.total_no_of_logs";

	private String exportModule;

	private long exportId;

	private String type;
	
	private String exportName;
	
	private long userId;
	
	private long startedTime;
	
	/**
	 * Null until getIndexParams runs in PDF mode; it is protected so subclasses can reuse the same
	 * timestamp after that call.
	 */
	protected String generationTime;
	
	private String password;
	
	private String outFileName;
	
	private JSONObject dateInfo;
	
	private OutputStream outputStream;
	
	private boolean isExportcomplete = false;
	
	private boolean isupdateExportEntries = true;
	
	private ITextDesign design;
	
	private long totalEntries;

	private boolean isSeparateFilesRequired = false;
	
	/**
	 * Null until getPage or setBackgroundPageColor creates it.
	 */
	protected Rectangle page;


	private Boolean isMultiReportExport = false;

	/**
	 * The keys read are USER_ID, EXPORT_TYPE (default "pdf"), EXPORT_NAME, EXPORT_MODULE and DATE.
	 * These fields are set before the subclass's getExportItems is called, so a subclass may use
	 * them there.
	 */
	public void init(Long exportId, JSONObject exportDetails)
			throws Exception {
		setExportId(exportId);
		setUserId(exportDetails.optLong("USER_ID"));
		setStartedTime(System.currentTimeMillis());
		setType(exportDetails.optString("EXPORT_TYPE", "pdf"));
		setExportName(exportDetails.optString("EXPORT_NAME"));
		setExportModule(exportDetails.optString("EXPORT_MODULE"));

		// DATE may arrive as a nested object or as its JSON text. A missing DATE becomes an empty
		// object, so getExportUnixTime then yields 0 instead of failing.
		if(exportDetails.has("DATE") && exportDetails.get("DATE") instanceof JSONObject) {
			setDateInfo(exportDetails.getJSONObject("DATE"));
		}
		else {
			setDateInfo(new JSONObject(exportDetails.optString("DATE", new JSONObject().toString())));
		}

		// The password stays null when no provider is configured or the provider returns null, and
		// isPasswordProtected then reports false.
		ExportPasswordAdapter passwordAdapter = (ExportPasswordAdapter) ObjectFactory.getInstance().getImpl("EXPORT_PASSWORD_IMPL_CLASS");
		if(passwordAdapter != null) {
			String exportPassword = passwordAdapter.getPassword(getUserId());

			if(exportPassword != null) {
				setPassword(exportPassword);
			}
		}

		// The total is the sum over all items: for example, items with counts 120 and 30 give 150.
		// That value is stored and then pushed to the adapter for this export id.
		List<ExportItem> exportItems = getExportItems();
		long totalEntries = 0;
		for(ExportItem exportItem : exportItems) {
			totalEntries += exportItem.getDataSource().getTotalCount();
		}

		setTotalEntries(totalEntries);

		ObjectFactory.getInstance().getExportAdapter().updateTotalEntries(exportId, totalEntries);
	}

	/**
	 * Same as getIndexParams plus the print_side_header_footer service property. For CSV it holds
	 * only that property.
	 */
	public JSONObject getIndexPageParams() throws Exception {
		JSONObject indexParams = getIndexParams();
		indexParams.put("ads.export.print_side_header_footer",
				ObjectFactory.getServiceProperty("ads.export.print_side_header_footer"));
		return indexParams;
	}

	/**
	 * Only PDF exports get content; for CSV this returns an empty object. The time format comes
	 * from the user's TIME_FORMAT, defaulting to "HH:mm:ss dd-MM-yyyy". The time zone is taken
	 * from the stored export parameters when they carry TIMEZONE; otherwise the formatter keeps
	 * its own zone.
	 */
	public JSONObject getIndexParams() throws Exception {
		JSONObject indexParams = new JSONObject();
		if("pdf".equalsIgnoreCase(getType())) {
			JSONObject exportDetails = ObjectFactory.getInstance().getExportAdapter().getExportParams(getExportId());
			String dateTimeFormat = PersonalizeUtil.getDateTimeFormat(getUserId()).optString("TIME_FORMAT", "HH:mm:ss dd-MM-yyyy");
			SimpleDateFormat dateFormat = TimeUtil.getUserLocaleDateFormatter(dateTimeFormat);

			if (exportDetails.has("TIMEZONE")) {
				dateFormat.setTimeZone(TimeZone.getTimeZone(exportDetails.getString("TIMEZONE")));
			}

			generationTime = dateFormat.format(new Date());
			// Both kinds of slash in the configured relative path are turned into the platform
			// separator. On Windows, "export/images/baseImage.jpg" becomes
			// export\images\baseImage.jpg under server.home.
			String baseImageUrl = System.getProperty("server.home") + File.separator +
					ObjectFactory.getServiceProperty("ads.export.base_image_url",
							"export/images/baseImage.jpg").replace("\\",
							File.separator).replace(
							"/", File.separator);

			// Four one-entry objects in a fixed order: from, to, generation time, total. Each key
			// is the localized label for its resource key.
			JSONArray tableValues = new JSONArray();

			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();

			// startTime is tried before startDate. If neither holds a Long, 0 is used and the
			// epoch instant is printed.
			tableValues.put(new JSONObject().put(
					resourceBundle.handleGetObject(ExportData.FROM_TIME).toString(),
					dateFormat.format(new Date(getExportUnixTime("startTime", "startDate")))));
			tableValues.put(new JSONObject().put(
					resourceBundle.handleGetObject(ExportData.TO_TIME).toString(),
					dateFormat.format(new Date(getExportUnixTime("endTime", "endDate")))));

			tableValues.put(new JSONObject().put(
					resourceBundle.handleGetObject(ExportData.GENERATION_TIME).toString(), generationTime));

			tableValues.put(new JSONObject().put(
					resourceBundle.handleGetObject(ExportData.TOTAL_NO_OF_LOGS).toString(), getTotalEntries()));

			indexParams.put("indexImagePath", baseImageUrl);
			indexParams.put("reportName", getExportName());
			indexParams.put("tableValues", tableValues);
		}

		return indexParams;
	}

	public abstract List<ExportItem> getExportItems() throws Exception;

	public long getTotalEntries() {
		return totalEntries;
	}

	public void setTotalEntries(long totalEntries) {
		this.totalEntries = totalEntries;
	}

	public ITextDesign getDesign() {
		if(design == null)
		{
			design = new DefaultITextDesign();
		}
		return design;
	}

	public void setDesign(ITextDesign design) {
		this.design = design;
	}
	
	public boolean completeModuleExport() {
		return false;
	}
	
	public boolean isPasswordProtected() {
		return password != null;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setExportcomplete(boolean isExportcomplete) {
		this.isExportcomplete = isExportcomplete;
	}

	public boolean isExportcomplete() {
		return isExportcomplete;
	}

	public String getExportModule() {
		return exportModule;
	}

	public void setExportModule(String exportModule) {
		this.exportModule = exportModule;
	}
	
	public long getExportId() {
		return exportId;
	}

	public void setExportId(long exportId) {
		this.exportId = exportId;
	}

	public boolean isupdateExportEntries() {
		return isupdateExportEntries;
	}

	public void setupdateExportEntries(boolean isupdateExportEntries) {
		this.isupdateExportEntries = isupdateExportEntries;
	}
	public String getType() {
		return type;
	}

	public void setIsMultiReportExport(Boolean isMultiReportExport) {
		this.isMultiReportExport = isMultiReportExport;
	}

	public Boolean getIsMultiReportExport() {
		return isMultiReportExport;
	}

	public void setType(String type) {
		// Anything other than "pdf", ignoring case, is stored as "csv". For example, "PDF" gives
		// "pdf" and "xls" gives "csv".
		this.type = type.equalsIgnoreCase("pdf") ? "pdf":"csv";
	}

	public String getExportName() {
		return exportName;
	}

	public void setExportName(String exportName) {
		// Replace characters that are not allowed in file names
		this.exportName = exportName.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?|\"-'']","_");
	}
	
	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	/**
	 * init already sets this, so the lazy fallback only applies when init was skipped or the time
	 * was reset to 0.
	 */
	public long getStartedTime() {
		if(startedTime == 0)
		{
			startedTime = System.currentTimeMillis();
		}
		return startedTime;
	}

	public void setStartedTime(long startedTime) {
		this.startedTime = startedTime;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getOutFileName() {
		return outFileName;
	}

	public void setOutFileName(String outFileName) {
		this.outFileName = outFileName;
	}
	
	public JSONObject getDateInfo() {
		return dateInfo;
	}

	/**
	 * Keys are tried in the given order, and the first one whose value is held as a Long wins. A
	 * value of another type, such as Integer or String, is passed over. The result is 0 when no
	 * key matches, and dateInfo must already be set, as init does.
	 */
	public Long getExportUnixTime(String... timeKeys) throws JSONException {
		Long time = 0l;

		for(int i=0; timeKeys.length>i; i++)
		{
			if(dateInfo.has(timeKeys[i]) && dateInfo.get(timeKeys[i]) instanceof Long) {
				time = dateInfo.getLong(timeKeys[i]);
				break;
			}
		}

		return time;
	}

	public void setDateInfo(JSONObject dateInfo) {
		this.dateInfo = dateInfo;
	}

	/**
	 * Each call replaces any earlier page with a fresh A4 rectangle.
	 */
	public void setBackgroundPageColor(Color color) {
		page = new Rectangle(PageSize.A4);
		page.setBackgroundColor(color);
	}

	/**
	 * The default is a white A4 page.
	 */
	public Rectangle getPage() {
		if (page==null)
		{
			page = new Rectangle(PageSize.A4);
			page.setBackgroundColor(Color.WHITE);
		}

		return page;
	}

	public void setSeparateFilesRequired(boolean isSeparateFilesRequired) {
		this.isSeparateFilesRequired = isSeparateFilesRequired;
	}

	public boolean isSeparateFilesRequired() {
		return this.isSeparateFilesRequired;
	}

}

/*
 * Holds the state of one export job and builds the parameters for a PDF index page. init reads the
 * job parameters, including date range, type and user, and looks up an optional password. It then
 * asks the subclass for its export items, sums their row counts and reports the total to the
 * export adapter. getIndexParams later formats the date range, generation time and total into a
 * labelled table, but only for PDF exports. The remaining fields are plain state, with lazy
 * defaults for the design and the start time.
 */
package com.calvodex.ads.fw.common.export;

import com.calvodex.ads.fw.common.export.adapter.ExportPasswordAdapter;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.export.itext.design.ITextDesign;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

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

	/**
	 * These resource-bundle keys are looked up in getIndexParams to label the rows of the index
	 * table.
	 */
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
	protected String generationTime;
	private String password;
	private String outFileName;
	private JSONObject dateInfo;
	
	private OutputStream outputStream;
	private boolean isExportcomplete = false; 
	private boolean isupdateExportEntries = true;
	private ITextDesign design;
	private long totalEntries;

	public void init(Long exportId, JSONObject exportParams) throws Exception {
		setExportId(exportId);
		setUserId(exportParams.optLong("USER_ID"));
		setType(exportParams.optString("EXPORT_TYPE", "pdf"));
		setExportName(exportParams.optString("EXPORT_NAME"));
		setExportModule(exportParams.optString("EXPORT_MODULE"));
		// DATE may arrive as a nested object or as its JSON string form; when it is absent, an
		// empty object is used.
		if (exportParams.has("DATE") && exportParams.get("DATE") instanceof JSONObject) {
			setDateInfo(exportParams.getJSONObject("DATE"));
		} else {
			setDateInfo(new JSONObject(exportParams.optString("DATE", new JSONObject().toString())));
		}
		ExportPasswordAdapter exportPasswordAdapter = (ExportPasswordAdapter) ObjectFactory.getInstance().getImpl("EXPORT_PASSWORD_IMPL_CLASS");
		// The password adapter is optional, and a password is set only when one is returned, which
		// is what isPasswordProtected checks.
		if (exportPasswordAdapter != null) {
			String password = exportPasswordAdapter.getPassword(getUserId());
			if (password != null) {
				setPassword(password);
			}
		}
		// getExportItems is called here, after the fields above are set. The total is the sum of
		// each item's data-source count, so two items of 100 and 50 rows store 150.
		List<ExportItem> exportitems = getExportItems();

		long totalEntries = 0;
		for (ExportItem item : exportitems) {
			totalEntries += item.getDataSource().getTotalCount();
		}
		setTotalEntries(totalEntries);
		ObjectFactory.getInstance().getExportAdapter().updateTotalEntries(exportId, totalEntries);
	}

	public JSONObject getIndexParams() throws Exception {
		JSONObject param = new JSONObject();
		// Exports other than PDF get an empty object. A PDF call also overwrites generationTime
		// with the current time.
		if ("pdf".equalsIgnoreCase(getType())) {
			JSONObject exportParams = ObjectFactory.getInstance().getExportAdapter().getExportParams(getExportId());
			String timeFormat = PersonalizeUtil.getDateTimeFormat(getUserId()).optString("TIME_FORMAT", "HH:mm:ss dd-MM-yyyy");
			SimpleDateFormat format = new SimpleDateFormat(timeFormat);
			if(exportParams.has("TIMEZONE")) {
				format.setTimeZone(TimeZone.getTimeZone(exportParams.getString("TIMEZONE")));
			}
			generationTime = format.format(new Date());
			// Both slash kinds in the configured path are turned into the platform separator
			// before it is joined to server.home.
			String indexImagePath = System.getProperty("server.home") + File.separator + ObjectFactory.getServiceProperty("ads.export.base_image_url", "export/images/baseImage.jpg").replace("\\", File.separator).replace("/", File.separator);
			JSONArray values = new JSONArray();
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
			// optLong yields 0 for a missing startDate or endDate, which formats as the epoch in
			// the chosen time zone.
			values.put(new JSONObject().put(resourceBundle.handleGetObject(FROM_TIME).toString(), format.format(new Date(getDateInfo().optLong("startDate")))));
			values.put(new JSONObject().put(resourceBundle.handleGetObject(TO_TIME).toString(), format.format(new Date(getDateInfo().optLong("endDate")))));
			values.put(new JSONObject().put(resourceBundle.handleGetObject(GENERATION_TIME).toString(), generationTime));
			values.put(new JSONObject().put(resourceBundle.handleGetObject(TOTAL_NO_OF_LOGS).toString(), getTotalEntries()));
			param.put("indexImagePath", indexImagePath);//NO I18N
			param.put("reportName", getExportName());//NO I18N
			param.put("tableValues", values);//NO I18N
		}
		return param;
	}

	public abstract List<ExportItem> getExportItems() throws Exception;

	public long getTotalEntries() {
		return totalEntries;
	}

	public void setTotalEntries(long totalEntries) {
		this.totalEntries = totalEntries;
	}

	public ITextDesign getDesign() {
		if (design == null) {
			design = new DefaultITextDesign();
		}
		return design;
	}

	public void setDesign(ITextDesign design) {
		this.design = design;
	}

	/**
	 * The base class always answers false; subclasses may override it.
	 */
	public boolean completeModuleExport() {
		return false;
	}

	public boolean isPasswordProtected() {
		return password != null;
	}

	public void setOutputStream(OutputStream os) {
			this.outputStream=os;
	}

	public OutputStream getOutputStream() {
		return this.outputStream;
	}

	public void setExportcomplete(boolean isExportcomplete) {
		this.isExportcomplete = isExportcomplete ;	
	}
	public boolean isExportcomplete () {
		return this.isExportcomplete;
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

	public void setType(String type) {
		this.type = type;
	}

	public String getExportName() {
		return exportName;
	}

	public void setExportName(String exportName) {
		this.exportName = exportName;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getStartedTime() {
		// A zero start time counts as unset, so the first read stamps the current time and later
		// reads return that same value.
		if (startedTime == 0) {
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
	 * Requires dateInfo to be set, as init does. Keys are tried in order, and the first whose
	 * value is a Long wins. For example, ("startDate", "fromDate") with only fromDate holding a
	 * Long returns fromDate. Values stored as another type, such as Integer, are skipped, and 0 is
	 * returned when nothing matches.
	 */
	public Long getExportUnixTime(String... inKey) throws JSONException{
		Long time = 0l;
		for(int i = 0;  inKey.length>i;i++) {
			if(dateInfo.has(inKey[i]) && dateInfo.get(inKey[i]) instanceof Long) {
				time = dateInfo.getLong(inKey[i]);
				break;
			}
		}
		return time;
	}

	public void setDateInfo(JSONObject dateInfo) {
		this.dateInfo = dateInfo;
	}
}

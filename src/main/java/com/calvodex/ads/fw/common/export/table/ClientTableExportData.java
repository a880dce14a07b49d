/*
 * Base for exports that turn a client table into a report; subclasses supply the request handler,
 * the data adapter and the column selection. init drives a fixed order: it resolves the user's
 * locale and date format, then derives the exportable column structure. Next it reads the date
 * interval and output type and prepares the data adapter through the subclass hooks. It then wraps
 * everything in one table export item before handing off to ExportData.init. The column structure
 * feeds both the item's headers and the layout choice, and the locale and date format shape the
 * PDF cover page.
 */
package com.calvodex.ads.fw.common.export.table;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClientTableExportData extends ExportData implements ExportDataList
{

	private static final Logger LOGGER = Logger.getLogger(ClientTableExportData.class.getName());

	/**
	 * Interval bounds in epoch milliseconds, read from the DATE object's startDate and endDate.
	 */
	private Long startTime;
	private Long endTime;


	protected Long exportId;
	private JSONObject exportDetails;

	private TimeZone timeZone;
	private String dateFormat;
	private Locale locale;

	protected int offset;

	protected boolean isScheduled = false;

	protected List<ExportItem> exportItems = new ArrayList<ExportItem>();

	/**
	 * Ordered pairs of column key to display name, produced by formatStructure. The field is null
	 * until init derives it.
	 */
	protected List<Entry<String, String>> structure;
	/**
	 * Keeps only columns whose IS_EXPORTABLE is true, in array order. For example,
	 * {COLUMN_TABLENAME:"USERS", COLUMNNAME:"NAME", DISPLAY_NAME:"User name", IS_EXPORTABLE:true}
	 * becomes "USERS_NAME" -> "User name". getBoolean and getString throw JSONException when a
	 * field is missing.
	 */
	public static List<Entry<String, String>> formatStructure(JSONArray arr) throws JSONException
	{
		List<Entry<String, String>> structure = new LinkedList<Entry<String, String>>();
		for(int i=0; i<arr.length(); i++){
			JSONObject obj = arr.getJSONObject(i);
			if(obj.getBoolean("IS_EXPORTABLE")){
				structure.add(new SimpleEntry<String, String>(obj.getString("COLUMN_TABLENAME")+"_"+obj.getString("COLUMNNAME"), obj.getString("DISPLAY_NAME")));
			}
		}
		return structure;
	}


	/**
	 * Set by initializeDataAdapter; it stays null if that method fails before assigning it.
	 */
	public ClientTableDataAdapter tableDataAdapter;

	@Override
	public void init(Long exportId, JSONObject exportDetails) throws Exception
	{
		// Every field is reset first, so one instance can be initialized again for another export
		// without keeping stale items or structure.
		this.exportId = exportId;
		this.offset = 1;
		this.startTime = 0l;
		this.endTime = 0l;
		this.structure = null;
		this.tableDataAdapter = null;
		this.exportItems = new ArrayList<ExportItem>();
		// These defaults stay in place if the user lookup below fails.
		this.locale = new Locale("en", "US");
		this.dateFormat = "yyyy/MM/dd HH:mm:ss";

		try
		{
			// The locale is read first because the date format lookup on the next line uses it. If
			// this call throws, both defaults remain; if only the next one throws, just the date
			// format stays default.
			this.locale = I18N.getInstance().getBundle(exportDetails.getLong("USER_ID")).getLocale();
			this.dateFormat = PersonalizeUtil.getDateTimeFormat(exportDetails.optLong("USER_ID"), this.getLocale()).getString("TIME_FORMAT");
		}
		catch (Exception ex)
		{
			LOGGER.info("Could not get Locale");
		}

		setExportDetails(exportDetails);
		this.setScheduled(exportDetails.optBoolean("IS_SCHEDULED", false));
		
		try
		{
			// The handler is built with the resolved locale. If BaseStatusCode is thrown,
			// structure stays null, the later getExportHeaders call inside setExportItems throws,
			// and no export item is added.
			BaseClientTableRequestHandler tableRequestHandler = new BaseClientTableRequestHandler(exportDetails ,locale);
			TableUniqueIdentifier tableIdentifier = tableRequestHandler.getTableIdentifier();
			this.structure = formatStructure(ClientTableStructureHandler.getColumnDefinition(tableIdentifier));
			// putOpt writes into the caller's exportDetails and skips a null structure.
			exportDetails.putOpt("STRUCTURE", this.structure);
		}
		catch (BaseStatusCode baseStatusCode)
		{
			LOGGER.info("Cannot initialize TableExportData");
		}
		
		// DATE may be a nested object or a string of JSON text; get throws if DATE is absent.
		if(exportDetails.get("DATE") instanceof JSONObject)
		{
			setDateInfo(exportDetails.getJSONObject("DATE"));
		}
		else
		{
			setDateInfo(new JSONObject(exportDetails.optString("DATE")));
		}
		// Must follow setDateInfo because it reads the interval from getDateInfo.
		setInterval();
		// Defaults to "pdf" and is lowercased, so "PDF" in the details still matches the check in
		// getIndexParams.
		setType(exportDetails.optString("EXPORT_TYPE","pdf").toLowerCase());
		
		// Runs after the date info and type are set and before the item is built. super.init comes
		// last, once every field here is ready.
		initializeDataAdapter();

		setExportItems();
		super.init(exportId, exportDetails);
	}

	private void setExportItems()
	{
		try
		{
			DataSource dataSource = new ListDataSource();
			// The data source is given this object as its ExportDataList.
			dataSource.init(0, 0l, this);

			ExportItem exportItem = new ExportItem();
			exportItem.setDataSource(dataSource);
			exportItem.setTitle(this.getTitle());
			exportItem.setType("ITEM_TABLE");
			exportItem.setParams(this.getExportHeaders());

			exportItems.add(exportItem);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void initializeDataAdapter()
	{
		try
		{
			// The hooks run in a fixed order: request handler, adapter, column selection, sorting,
			// then criteria. No ClientRequestHandler exists here, so null is passed. Exceptions
			// are printed and stop the remaining steps.
			BaseClientTableRequestHandler tableRequestHandler = loadRequestHandler(getExportDetails(), locale);
			tableDataAdapter = loadAdapter(null,tableRequestHandler);

			selectColumnsForTable(null, tableRequestHandler, tableDataAdapter);	
			addSortColumnsForTable(null, tableRequestHandler, tableDataAdapter);	
			// A fresh ResponseBuilder whose contents are not read afterwards.
			ResponseBuilder responseBuilder = new ResponseBuilder();
			addCriteriaForTable(null, tableRequestHandler, tableDataAdapter,responseBuilder);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public List<ExportItem> getExportItems()
	{
		return exportItems;
	}
	
	public JSONObject getExportHeaders() throws Exception {
		JSONObject params = new JSONObject();
		JSONObject headers = new JSONObject();
		// Headers are numbered from "1"; for example, three columns give {"1":..., "2":...,
		// "3":...} with the display names as values.
		for (int i = 0; i < structure.size(); i++) {
			headers.put(String.valueOf(i + 1), structure.get(i).getValue());
		}
		params.put("headers", headers);
	    
		// Six or fewer columns give the linear layout; seven or more give bilinear.
		if(structure.size() <= 6 && !structure.contains("MESSAGE")){
			params.put("tableType","linear");
		} else {
			params.put("tableType","bilinear");
		}
		return params;
	}
	
	@Override
	public JSONObject getIndexParams() throws Exception
	{
		JSONObject jsonObject = new JSONObject();
		
		// Only PDF gets a cover page; any other type gets an empty object.
		if("pdf".equalsIgnoreCase(getType()))
		{
			// Times are formatted with the user's pattern and locale. SimpleDateFormat applies the
			// JVM default time zone here, since the timeZone field is not set on it.
			SimpleDateFormat dateFormatter = new SimpleDateFormat(getDateFormat(), getLocale());
			jsonObject = getMainPageParams(getExportName(), dateFormatter.format(new Date(startTime)), dateFormatter.format(new Date(endTime)), dateFormatter.format(new Date(System.currentTimeMillis())));
		}
		
		return jsonObject;
	}
	
	public JSONObject getMainPageParams(String exportName, String startTime, String endTime, String genTime) throws Exception{

		JSONObject indexParams = new JSONObject();
        // The path is server.home plus the configured relative path, with both slash kinds turned
        // into the platform separator. For example, "export/images/baseImage.jpg" becomes
        // "export\images\baseImage.jpg" on Windows.
        String baseImageUrl = System.getProperty("server.home")+File.separator+(ObjectFactory.getServiceProperty("ads.export.base_image_url", "export/images/baseImage.jpg")).replace("\\",File.separator).replace("/",File.separator); 
        
        JSONArray tableValues = new JSONArray();
        // Row labels come from the locale's bundle; getString throws MissingResourceException if a
        // label key is missing.
        ResourceBundle bundle = I18N.getInstance().getBundle(locale);
        // Each row is a one-entry object mapping a localized label to its formatted time.
        tableValues.put(new JSONObject().put(bundle.getString("ads.export.fromTime"), startTime));
        tableValues.put(new JSONObject().put(bundle.getString("ads.export.toTime"), endTime));
        tableValues.put(new JSONObject().put(bundle.getString("ads.export.genTime"), genTime));
        
    	indexParams.put("indexImagePath",baseImageUrl);
    	indexParams.put("reportName",exportName);
    	indexParams.put("tableValues",tableValues);
        
		return indexParams;
	}
	
	
	  /**
	   * startDate is optional and defaults to 0. endDate is required, and a missing endDate's
	   * JSONException is printed after startTime has already been set.
	   */
	  public void setInterval() { try { setStartTime(Long.valueOf(getDateInfo().optLong("startDate")));
	  setEndTime(Long.valueOf(getDateInfo().getLong("endDate"))); } catch (JSONException e) { e.printStackTrace(); }
	  
	 }
	 

	public boolean isScheduled()
	{
		return isScheduled;
	}

	public void setScheduled(boolean scheduled)
	{
		isScheduled = scheduled;
	}

	@Override
	public JSONObject getExportParams()
	{
		// No export params are kept, so this returns null.
		return null;
	}

	@Override
	public void setExportParams(JSONObject jsonObject)
	{

	}

	@Override
	public long getTotalCount()
	{
		// Reports zero; setTotalCount discards its argument.
		return 0;
	}

	@Override
	public void setTotalCount(long totalCount)
	{

	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public Long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(Long startTime)
	{
		this.startTime = startTime;
	}

	public Long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(Long endTime)
	{
		this.endTime = endTime;
	}

	protected JSONObject getExportDetails() {
		return exportDetails;
	}

	public void setExportDetails(JSONObject exportDetails) 
	{
		this.exportDetails = exportDetails;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	/**
	 * Used as the export item title.
	 */
	public String getTitle()
	{
		return "Report";
	}
	
	/**
	 * Called by initializeDataAdapter with the stored export details and the resolved locale.
	 */
	public abstract BaseClientTableRequestHandler loadRequestHandler(JSONObject exportDetails ,Locale locale) throws BaseStatusCode;

	/**
	 * Receives a null requestHandler when called from initializeDataAdapter.
	 */
	public abstract ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode;
	
	public abstract void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException;

	/**
	 * The default does nothing; override to add a sort order.
	 */
	public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException{

	}

	/**
	 * The default does nothing; override to add filter criteria.
	 */
	public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode{

	}
}

/*
 * Exports one client table. init resets the per-run state, then reads the locale, the exportable
 * columns, the date interval, the time zone and the output type from the export-details JSON.
 * After that it builds a data adapter and one table export item. Subclasses supply the request
 * handler, the adapter and the column selection through abstract hooks, which
 * initializeDataAdapter calls in a fixed order. The export item's data source is given this
 * object, and its headers come from structure, so structure must be filled before setExportItems
 * runs. For PDF output, getIndexParams turns the interval and the generation time into cover-page
 * parameters.
 */
package com.calvodex.ads.fw.common.export.table;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClientTableExportData extends ExportData implements ExportDataList {
	
	private static final Logger LOGGER = Logger.getLogger(ClientTableExportData.class.getName());
	
	/**
	 * Interval bounds in epoch milliseconds, read by setInterval from the DATE object and later
	 * wrapped in Date for formatting.
	 */
	private Long startTime, endTime;
	private JSONObject exportDetails;
	private TimeZone timeZone;
	private String dateFormat;
	private Locale locale;

	/**
	 * Exportable columns in definition order, each a key of table name, underscore and column
	 * name, mapped to its display name; null until init builds it, and it stays null if building
	 * it fails.
	 */
	protected List<Entry<String, String>> structure;
	protected int offset;
	protected boolean isScheduled = false;
	protected List<ExportItem> exportItems = new ArrayList<>();
	
	/**
	 * Built by initializeDataAdapter; stays null if any hook there throws.
	 */
	public ClientTableDataAdapter tableDataAdapter;
	
	/**
	 * Skips columns whose IS_EXPORTABLE is false; a missing flag or name throws JSONException. For
	 * example, table "events" with column "time" becomes the key "events_time".
	 */
	public List<Entry<String, String>> formatStructure(JSONArray arr) throws JSONException
	{
		List<Entry<String, String>> structure = new LinkedList<>();
		JSONObject obj;
		
		for(int i=0; i<arr.length(); i++)
		{
			obj = arr.getJSONObject(i);
			
			if(obj.getBoolean("IS_EXPORTABLE"))
				structure.add(new SimpleEntry<>(obj.getString("COLUMN_TABLENAME") + "_" + obj.getString("COLUMNNAME"), obj.getString("DISPLAY_NAME")));
		}
		return structure;
	}

	/**
	 * Sets the en_US and yyyy/MM/dd HH:mm:ss defaults first, so a failed lookup still leaves
	 * usable values. A failure after the locale lookup keeps the new locale with the default
	 * format.
	 */
	public void preInit(Long exportId, JSONObject exportDetails)
	{
		locale = new Locale("en", "US");
		dateFormat = "yyyy/MM/dd HH:mm:ss";
		try 
		{
			locale = I18N.getInstance().getBundle(exportDetails.getLong("USER_ID")).getLocale();
			// getLocale() here already returns the locale fetched on the line above.
			dateFormat = PersonalizeUtil.getDateTimeFormat(exportDetails.optLong("USER_ID"), getLocale()).getString("TIME_FORMAT");
		} 
		catch (Exception ex) 
		{
			LOGGER.info("Could not get Locale");
		}
	}
	
	@Override
	public void init(Long exportId, JSONObject exportDetails) throws Exception {
		// Resets per-run state so the same instance can be initialized again for another export.
		offset = 1;
		startTime = endTime = 0l;
		structure = null;
		tableDataAdapter = null;
		exportItems = new ArrayList<>();
		
		setExportId(exportId);
		// Must run before the request handler below is built, because that handler takes the
		// locale.
		preInit(exportId, exportDetails);
		
		setExportDetails(exportDetails);
		
		setScheduled(exportDetails.optBoolean("IS_SCHEDULED", false));
		BaseClientTableRequestHandler tableRequestHandler;
		try 
		{
			tableRequestHandler = new BaseClientTableRequestHandler(exportDetails, locale);
			TableUniqueIdentifier tableIdentifier = tableRequestHandler.getTableIdentifier();
			
			structure = formatStructure(ClientTableStructureHandler.getColumnDefinition(tableIdentifier));
			// putOpt skips a null value, so STRUCTURE is absent when the column lookup failed.
			exportDetails.putOpt("STRUCTURE", structure);
		} 
		catch (BaseStatusCode baseStatusCode) 
		{
			LOGGER.info("Cannot initialize TableExportData");
		}

		// DATE may come as an object or as JSON text; if it is missing or not JSON, the JSONObject
		// constructor throws and init fails.
		if (exportDetails.get("DATE") instanceof JSONObject)
			setDateInfo(exportDetails.getJSONObject("DATE"));
		else
			setDateInfo(new JSONObject(exportDetails.optString("DATE")));
		setInterval();

		String tZone = exportDetails.optString("TIME_ZONE");
		// An empty or missing TIME_ZONE falls back to the JVM default zone.
		if(!tZone.isEmpty())
			setTimeZone(TimeZone.getTimeZone(tZone));
		else
			setTimeZone(TimeZone.getDefault());
		
		setType(exportDetails.optString("EXPORT_TYPE", "pdf").toLowerCase());
		initializeDataAdapter();
		// Runs after the adapter is built, because the data source is initialized with this
		// object.
		setExportItems();
		super.init(exportId, exportDetails);
	}
	
	private void setExportItems()
	{
		try
		{
			// The concrete DataSource class is looked up by configuration key, so this always
			// yields at most one ITEM_TABLE item. If the structure is null, getExportHeaders
			// throws, the catch logs the error and no item is added.
			DataSource dataSource = (DataSource) ObjectFactory.getInstance().getImpl("EXPORT_DATA_SOURCE_IMPL_CLASS", true);
			dataSource.init(0, getExportId(), this);
			ExportItem exportItem = new ExportItem();
			exportItem.setDataSource(dataSource);
			exportItem.setTitle(getTitle());
			exportItem.setType("ITEM_TABLE");
			exportItem.setParams(getExportHeaders());
			exportItems.add(exportItem);
		} 
		catch (Exception exp)
		{
			LOGGER.log(Level.SEVERE, "Exception while setting export items", exp);
		}
	}
	
	protected void initializeDataAdapter()
	{
		try 
		{
			// Hook order matters: each later hook works on the adapter returned by loadAdapter. A
			// ClientRequestHandler is never available here, so null is passed, and the
			// ResponseBuilder is discarded afterward.
			BaseClientTableRequestHandler tableRequestHandler = loadRequestHandler(getExportDetails(), locale);
			tableDataAdapter = loadAdapter(null, tableRequestHandler);
			selectColumnsForTable(null, tableRequestHandler, tableDataAdapter);
			addSortColumnsForTable(null, tableRequestHandler, tableDataAdapter);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			addCriteriaForTable(null, tableRequestHandler, tableDataAdapter, responseBuilder);
		}
		catch (Exception exp)
		{
			LOGGER.log(Level.SEVERE, "Exception while initializing Data Adapters", exp);
		}
	}

	@Override
	public List<ExportItem> getExportItems()
	{
		return exportItems;
	}
	
	public JSONObject getExportHeaders() throws Exception
	{
		JSONObject params = new JSONObject();
		JSONObject headers = new JSONObject();

		// Header keys are 1-based column positions; three columns give the keys "1", "2" and "3".
		for(int i = 0; i < structure.size(); i++)
		{
			headers.put(String.valueOf(i + 1), structure.get(i).getValue());
		}
		
		params.put("headers", headers);
		
		// Six or fewer columns give a linear table; seven or more give a bilinear one.
		if(structure.size() <= 6 && !structure.contains("MESSAGE"))
		{
			params.put("tableType", "linear");
		}
		else
		{
			params.put("tableType", "bilinear");
		}
		
		return params;
	}

	@Override
	public JSONObject getIndexParams() throws Exception
	{
		JSONObject jsonObject = new JSONObject();
		
		// Cover-page parameters are built only for PDF; any other type gets an empty object.
		if("pdf".equalsIgnoreCase(getType()))
		{
			SimpleDateFormat dateFormatter = TimeUtil.getLocaleDateFormatter(getDateFormat(), getLocale());
			if(getTimeZone() != null)
				dateFormatter.setTimeZone(getTimeZone());
			jsonObject = getMainPageParams(getExportName(), dateFormatter.format(new Date(startTime)), dateFormatter.format(new Date(endTime)), dateFormatter.format(new Date(System.currentTimeMillis())));
		}
		
		return jsonObject;
	}

	public JSONObject getMainPageParams(String exportName, String startTime, String endTime, String genTime) throws Exception
	{

		JSONObject indexParams = new JSONObject();

		// Both separator kinds in the configured relative path are turned into the platform
		// separator. For example, "export/images/baseImage.jpg" on Windows becomes
		// "export\images\baseImage.jpg" under server.home.
		String baseImageUrl = System.getProperty("server.home") + File.separator
				+ ObjectFactory.getServiceProperty("ads.export.base_image_url", "export/images/baseImage.jpg").replace("\\", File.separator).replace("/", File.separator);

		JSONArray tableValues = new JSONArray();
		ResourceBundle bundle = I18N.getInstance().getBundle(locale);

		// Each row is a one-key object whose label comes from the locale's bundle, in the order
		// from, to, generated.
		tableValues.put(new JSONObject().put(bundle.getString("ads.export.fromTime"), startTime));
		tableValues.put(new JSONObject().put(bundle.getString("ads.export.toTime"), endTime));
		tableValues.put(new JSONObject().put(bundle.getString("ads.export.genTime"), genTime));

		indexParams.put("indexImagePath", baseImageUrl);
		indexParams.put("reportName", exportName);
		indexParams.put("tableValues", tableValues);

		return indexParams;
	}

	public void setInterval() 
	{
		try 
		{
			// A missing startDate becomes 0. A missing endDate throws, is logged, and leaves
			// endTime unchanged.
			setStartTime(getDateInfo().optLong("startDate"));
			setEndTime(getDateInfo().getLong("endDate"));
		} 
		catch (JSONException exp) 
		{
			LOGGER.log(Level.SEVERE, "Exception while setting interval", exp);
		}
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
		return null;
	}

	@Override
	public void setExportParams(JSONObject jsonObject) 
	{
		
	}

	@Override
	public long getTotalCount() 
	{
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

	protected JSONObject getExportDetails() 
	{
		return exportDetails;
	}

	public void setExportDetails(JSONObject exportDetails) {
		this.exportDetails = exportDetails;
	}

	public TimeZone getTimeZone() 
	{
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) 
	{
		this.timeZone = timeZone;
	}

	public String getDateFormat() 
	{
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) 
	{
		this.dateFormat = dateFormat;
	}

	public Locale getLocale() 
	{
		return locale;
	}

	public void setLocale(Locale locale) 
	{
		this.locale = locale;
	}
	
	public String getTitle()
	{
		return getExportName();
	}
	
	/**
	 * Subclasses return the request handler that identifies the table and carries its query
	 * settings.
	 */
	public abstract BaseClientTableRequestHandler loadRequestHandler(JSONObject exportDetails, Locale locale) throws BaseStatusCode;
	public abstract ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode;
	public abstract void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException;
	
	/**
	 * No-op by default; override to add sort columns or filter criteria to the adapter.
	 */
	public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {}
	
	public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {}
}

/*
 * Assembles one outgoing sync event as JSON in the shape the conflict resolver reads. The event
 * holds PRODUCT_ID and a ROWS array, and each row has MODULE_NAME, OPERATION, the publisher tag
 * and NAME/VALUE/ORIGINAL_VALUE columns. Subclasses call createRow, then addColumn for each
 * column, then addRowtoEvent. getEventToPublish hands the event over and clears it, so the next
 * createRow starts a fresh event.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Publisher
{
	private JSONObject event;
	/**
	 * Resolved once when the class loads and shared by every publisher.
	 */
	private static Long productId = CommonUtil.getProductId( CommonUtil.getProductName() );
	private JSONObject currentRow;

	public abstract void addRow(Row row) throws Exception;

	public abstract void addRow(Row row, List<String> columnNames) throws Exception;

	public final JSONObject getEventToPublish()
	{
		JSONObject result = event;
		this.event = null;
		return result;
	}

	private final void createEvent() throws Exception
	{
		this.event = new JSONObject();
		this.event.put( "PRODUCT_ID", productId );
		JSONArray rows = new JSONArray();
		this.event.put( "ROWS", rows );
	}

	public final void createRow(String moduleName, int operation) throws Exception
	{
		if (this.event == null)
		{
			createEvent();
		}
		this.currentRow = new JSONObject();

		this.currentRow.put( "MODULE_NAME", moduleName );
		this.currentRow.put( "OPERATION", operation );
		this.currentRow.put( "PUBLISHER_PRODUCT_TAG_NAME", CommonUtil.getProductTagName() );
		this.currentRow.put( "COLUMNS", new JSONArray() );
	}

	/**
	 * Requires a prior createRow. Columns go into the row being built, not the event, until
	 * addRowtoEvent.
	 */
	public final void addColumn( String columnName, String value, String originalValue ) throws Exception
	{
		JSONObject column = new JSONObject();
		column.put( "NAME", columnName );
		column.put( "VALUE", value );
		column.put( "ORIGINAL_VALUE", originalValue );

		this.currentRow.accumulate( "COLUMNS", column );
	}

	public final void addRowtoEvent() throws Exception
	{
		this.event.accumulate( "ROWS", this.currentRow );
	}

	protected final int getEventRowCount()
	{
		if(this.event != null && this.event.has( "ROWS" ))
		{
			JSONArray row = this.event.getJSONArray( "ROWS" );
			return row.length();
		}
		return 0;
	}
}

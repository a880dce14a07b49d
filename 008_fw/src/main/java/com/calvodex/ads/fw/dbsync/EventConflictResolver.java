/*
 * Merges the rows of incoming sync events so that, where rows touch the same record, only the
 * newest is kept, then rebuilds the events from the kept rows. The constructor drives it all. Each
 * event's rows are normalised and filed into add, update and delete lists; in batch mode they are
 * first checked against rows stored in ADSDBSyncEvents. The event is then parked in eventMap with
 * its rows cleared. Once every event is filed, add/delete clashes are settled, kept rows are
 * reattached to their events and the events are sorted by time.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventConflictResolver
{
	private static Logger out = Logger.getLogger( "ADSDBSyncLogger" );

	/**
	 * Filed rows per OPERATION (1 add, 2 update, anything else delete). A dropped row becomes
	 * JSONObject.NULL, so indexes stay stable while loops walk the arrays.
	 */
	private JSONArray addRows = new JSONArray();
	private JSONArray updateRows = new JSONArray();
	private JSONArray deleteRows = new JSONArray();
	private JSONArray resolvedEvents = new JSONArray();
	/**
	 * Keyed by the EVENT_ID text plus PRODUCT_ID, the same key getRows stamps on each row.
	 * resolvedEventMap makes each event enter resolvedEvents only once.
	 */
	private JSONObject eventMap = new JSONObject();
	private JSONObject resolvedEventMap = new JSONObject();

	public EventConflictResolver(JSONArray events)
	{
		this( events, Boolean.FALSE);
	}

	public EventConflictResolver(JSONArray events, final Boolean batchUpdate)
	{
		try
		{
			out.log( Level.INFO, "EventConflictResolver called batchUpdate "+batchUpdate );

			if ( events != null )
			{
				for ( int i = 0; i < events.length(); i++ )
				{
					try
					{
						JSONObject event = events.getJSONObject( i );
						String eventId = event.optString( "EVENT_ID", null )+event.get( "PRODUCT_ID" );
						JSONArray rows = getRows( event );
						if ( batchUpdate )
						{
							checkAndAddByBatch(event);
						}
						else
						{
							for ( int j = 0; j < rows.length(); j++ )
							{
								JSONObject row = rows.getJSONObject( j );
								checkAndAdd( row );
							}
						}
						// ROWS is emptied so that only kept rows are reattached, and an event with
						// no kept row never reaches resolvedEvents. An event that throws is not
						// stored, so any rows it already filed are later skipped.
						event.put( "ROWS", new JSONArray() );
						this.eventMap.put( eventId, event );
					}
					catch (Exception e)
					{
						out.log( Level.INFO, " ", e );
					}
				}
				// Must run after all events are filed and before reattachment, which skips the
				// slots this step nulls.
				resolveAddDeleteConflict();
				constructResolvedEvents();
			}
		}
		catch (Exception e)
		{
			out.log( Level.INFO, " ", e );
		}
	}

	/**
	 * Checks each row against stored rows found by the query below rather than against this batch.
	 * A row that clashes is removed, and the rest are filed without the in-memory comparison that
	 * checkAndAdd does.
	 */
	private void checkAndAddByBatch(final JSONObject event) throws Exception {

		Long productId = event.getLong( "PRODUCT_ID" );
		JSONArray rows = getRows( event );

		for ( int e = 0; e < rows.length(); e++ )
		{
			JSONArray eventRows = new JSONArray();
			JSONObject row = rows.getJSONObject(e);
			Long eventId = row.getLong("EVENT_ID");
			String productName = CommonUtil.getProductName( productId );
			String moduleName = row.getString("MODULE_NAME");
			JSONObject uniqueColumns = row.getJSONObject("UNIQUE_COLUMNS");
			Long rowId = 0l;
			String tableName = "ADSDBSyncEvents";
			SelectQueryImpl selectQueryImpl = new SelectQueryImpl(Table.getTable(tableName));
			selectQueryImpl.addSelectColumn(Column.getColumn(null, "*"));
			selectQueryImpl.addSortColumn(new SortColumn(Column.getColumn(tableName, "ROW_ID"), true));
			Join join1 = new Join(tableName, "ADSDBSyncRowUniqueColumns",
					new String[]{"ROW_ID"}, new String[]{"ROW_ID"}, 2);
			selectQueryImpl.addJoin(join1);
			String uniqueColumnTable = "ADSDBSyncRowUniqueColumns";
			SelectQueryImpl uniqueColumnSql = new SelectQueryImpl(Table.getTable(uniqueColumnTable));
			uniqueColumnSql.addSelectColumn(Column.getColumn(uniqueColumnTable, "*"));
			Iterator keys = uniqueColumns.keys();
			// Narrows stored rows by event id, product name and module. When unique columns are
			// present, ROW_ID is also limited by getDerivedColumn's nested sub-query to rows
			// carrying every same name/value pair.
			Criteria c = new Criteria(Column.getColumn(tableName, "EVENT_ID"), eventId, 1);
			c = c.and(new Criteria(Column.getColumn(tableName, "PRODUCT_NAME"), productName, 1));
			c = c.and(new Criteria(Column.getColumn(tableName, "MODULE_NAME"), moduleName, 0));
			if (keys.hasNext()) {
				c = c.and(new Criteria(Column.getColumn(tableName, "ROW_ID"), getDerivedColumn(uniqueColumns, keys, uniqueColumnTable), 8));
			}
			selectQueryImpl.setCriteria(c);
			DataObject eventsDo = CommonUtil.getPersistence().get(selectQueryImpl);
			Iterator<Row> it1 = eventsDo.getRows(tableName);
			while (it1.hasNext())
			{
				Row r = it1.next();
				JSONObject dbRow = new JSONObject( (String) r.get( "ROW" ) );
				dbRow = convertRow( dbRow );
				// Stamping this row's own id makes getResolvedRow see equal times and keep the
				// stored row. So any add or delete with a stored match is removed, and so is an
				// update sharing a changed column with one.
				dbRow.put( "EVENT_ID", eventId );
				eventRows.put(dbRow);
			}
			boolean conflictExists = false;
			// An ADSProductAPIs row ends the loop, so it and all later rows in the event are filed
			// unchecked.
			if (row.has("MODULE_NAME") && row.optString("MODULE_NAME").equalsIgnoreCase("ADSProductAPIs")) {
				break;
			}
			conflictExists  = checkAndResolveConflict( eventRows, row, conflictExists, true );
			if(conflictExists)
			{
				rows.remove(e);
				// Steps back so the row shifted into slot e is not skipped.
				e--;
			}
		}
		if ( rows.length() > 0 )
		{
			for (int k = 0; k < rows.length(); k++)
			{
				JSONArray comparedRows = null;
				JSONObject eventRow = rows.getJSONObject( k );
				int operation = eventRow.getInt( "OPERATION" );
				if ( operation == 1 )
				{
					comparedRows = this.addRows;
				}
				else if ( operation == 2 )
				{
					comparedRows = this.updateRows;
				}
				else
				{
					comparedRows = this.deleteRows;
				}
				comparedRows.put(rows.getJSONObject(k));
			}
		}
	}

	public JSONArray getResolvedEvents()
	{
		return this.resolvedEvents;
	}

	/**
	 * Compares a row only with earlier rows of the same operation. On conflict the row is not
	 * appended here, because checkAndResolveConflict has already put it in a losing row's slot or
	 * dropped it.
	 */
	private void checkAndAdd(JSONObject eventRow) throws Exception
	{
		JSONArray comparedRows = null;
		boolean conflictExists = false;
		int operation = eventRow.getInt( "OPERATION" );
		if ( operation == 1 )
		{
			comparedRows = this.addRows;
		}
		else if ( operation == 2 )
		{
			comparedRows = this.updateRows;
		}
		else
		{
			comparedRows = this.deleteRows;
		}
		if (eventRow.has("MODULE_NAME")
				&& eventRow.optString("MODULE_NAME").equalsIgnoreCase("ADSProductAPIs")) {
			comparedRows.put(eventRow);
			return;
		}
		conflictExists  = checkAndResolveConflict( comparedRows, eventRow, conflictExists, false );

		if ( ! conflictExists )
		{
			comparedRows.put( eventRow );
		}
	}

	/**
	 * Settles each clash between eventRow and a live row by time. The first win writes eventRow
	 * into that slot and records it in addedIndex, and later wins null their slots. The first loss
	 * nulls the addedIndex slot and stops, which drops eventRow. Example: slot 0 holds an add at
	 * time 100 with matching unique columns. An add at 200 replaces it, while an add at 50 is
	 * dropped, and both return true.
	 */
	private Boolean checkAndResolveConflict(JSONArray comparedRows, JSONObject eventRow, boolean conflictExists, boolean batchUpdate) throws Exception {
		int addedIndex = -1;
		int operation = eventRow.getInt( "OPERATION" );
		for ( int i = 0; i < comparedRows.length(); i++ )
		{
			if ( comparedRows.get( i ) != JSONObject.NULL )
			{
				JSONObject existingRow = comparedRows.getJSONObject( i );
				// In batch mode every stored row already matched the query, so each counts as the
				// same record.
				if ( batchUpdate || checkRowLevelConflict( eventRow, existingRow ) )
				{
					if ( operation == 1 || operation == 3 )
					{
						conflictExists = true;
						JSONObject resolvedRow = getResolvedRow( eventRow, existingRow );
						if (resolvedRow != eventRow)
						{
							if ( addedIndex != -1 )
							{
								comparedRows.put( addedIndex, JSONObject.NULL );
							}
							break;
						}
						else if (addedIndex == -1)
						{
							comparedRows.put( i, eventRow );
							addedIndex = i;
						}
						else
						{
							comparedRows.put( i, JSONObject.NULL );
						}
					}
					else
					{
						JSONObject existingChangedColumns = existingRow.getJSONObject( "CHANGED_COLUMNS" );
						JSONObject eventChangedColumns = eventRow.getJSONObject( "CHANGED_COLUMNS" );
						// names() returns null for an object with no keys, so an update with no
						// changed columns shares none with the existing row.
						JSONArray changedColumnNames = eventChangedColumns.names();
						// Updates clash only when they change a shared column; updates with
						// disjoint changed columns both stay.
						boolean updateConflictExists = false;
						for ( int j = 0; changedColumnNames != null && j < changedColumnNames.length(); j++ )
						{
							if (existingChangedColumns.has( changedColumnNames.optString( j, null ) ) )
							{
								updateConflictExists = true;
								break;
							}
						}
						if ( updateConflictExists )
						{
							conflictExists = true;
							JSONObject resolvedRow = getResolvedRow( eventRow, existingRow );
							if ( resolvedRow == eventRow )
							{
								if ( addedIndex == -1 )
								{
									comparedRows.put( i, resolvedRow );
									addedIndex = i;
								}
								else
								{
									comparedRows.put( i, JSONObject.NULL );
								}
							}
							else
							{
								if ( addedIndex != -1 )
								{
									comparedRows.put( addedIndex, JSONObject.NULL );
								}
								break;
							}
						}
					}
				}
			}
		}
		return conflictExists;
	}

	private JSONArray getRows(JSONObject event) throws Exception
	{
		JSONArray result = new JSONArray();
		JSONArray eventRows = event.getJSONArray( "ROWS" );

		for ( int i = 0; i < eventRows.length(); i++ )
		{
			JSONObject row = eventRows.getJSONObject( i );
			JSONObject convertedRow = convertRow( row );
			convertedRow.put( "EVENT_ID",event.optString( "EVENT_ID", null ) +event.get( "PRODUCT_ID" ));
			result.put( convertedRow );
		}
		return result;
	}

	/**
	 * Normalises a row into the values of the module's unique columns, the changed columns and
	 * OPERATION. The original row is kept as ACTUAL_ROW for reassembly.
	 */
	private JSONObject convertRow(JSONObject row) throws Exception
	{
		JSONObject result = new JSONObject();
		String moduleName = row.optString( "MODULE_NAME", null );

		JSONObject uniqueColumns = new JSONObject();
		JSONObject changedColumns = new JSONObject();

		JSONArray columns = row.getJSONArray( "COLUMNS" );

		List<String> uniqueColumnsList = DBSyncModulesContainer.getUniqueModuleColumnsForModule( moduleName );
		for ( int i = 0; i < columns.length(); i++ )
		{
			JSONObject column = columns.getJSONObject( i );
			String columnName = column.optString( "NAME", null );
			String value = column.optString( "VALUE" );
			String originalValue = column.optString( "ORIGINAL_VALUE" );

			if(uniqueColumnsList.contains( columnName ))
			{
				uniqueColumns.put( columnName, value );
			}
			// optString gives an empty string for a missing key, so a non-empty VALUE with no
			// ORIGINAL_VALUE counts as changed.
			if(value != null && ! value.equals( originalValue ))
			{
				changedColumns.put( columnName, value );
			}
		}

		result.put( "MODULE_NAME", moduleName );
		result.put( "UNIQUE_COLUMNS", uniqueColumns  );
		result.put( "CHANGED_COLUMNS", changedColumns );
		result.put( "ACTUAL_ROW", row );
		result.put( "OPERATION", row.getInt( "OPERATION" ) );

		return result;
	}

	/**
	 * Compares the numbers before the first comma of each EVENT_ID. Only a strictly newer row
	 * wins, so 200 against 200 keeps conflictingRow.
	 */
	private JSONObject getResolvedRow(JSONObject row, JSONObject conflictingRow) throws Exception
	{
		long rowTime = Long.parseLong( row.optString( "EVENT_ID" ).split( "," )[0] );
		long conflictingRowTime = Long.parseLong( conflictingRow.optString( "EVENT_ID" ).split( "," )[0] );
		if (rowTime > conflictingRowTime)
		{
			return row;
		}
		else
		{
			return conflictingRow;
		}
	}

	/**
	 * Rows are the same record when they come from different events and the same module, and every
	 * unique column of row1 has an equal value in row2. Extra columns in row2 are ignored, and a
	 * row1 without unique columns never matches.
	 */
	private boolean checkRowLevelConflict(JSONObject row1, JSONObject row2) throws Exception
	{
		if(! row1.optString( "EVENT_ID" ).equals( row2.optString( "EVENT_ID", null ) ) &&
			row1.optString( "MODULE_NAME" ).equals( row2.optString( "MODULE_NAME", null ) ))
		{
			JSONObject existingUniqueColumns = row1.getJSONObject( "UNIQUE_COLUMNS" );
			JSONObject eventUnqiueColumns = row2.getJSONObject( "UNIQUE_COLUMNS" );

			JSONArray columnNames = existingUniqueColumns.names();
			if ( columnNames != null )
			{
				boolean rowMatches = true;
				for ( int j = 0; j < columnNames.length(); j++ )
				{
					String columnName = columnNames.optString( j, null );
					if(! existingUniqueColumns.optString( columnName ).equals( eventUnqiueColumns.optString( columnName, null ) ))
					{
						rowMatches = false;
						break;
					}
				}
				return rowMatches;
			}
		}
		return false;
	}

	/**
	 * An add strictly newer than a matching delete drops the delete and ends its search.
	 * Otherwise, ties included, the add is dropped and the search goes on.
	 */
	private void resolveAddDeleteConflict() throws Exception
	{
		for ( int i = 0; i < this.deleteRows.length(); i++ )
		{
			if ( deleteRows.get( i ) != JSONObject.NULL )
			{
				JSONObject deleteRow = this.deleteRows.getJSONObject( i );
				for ( int j = 0; j < this.addRows.length(); j++ )
				{
					if ( addRows.get( j ) != JSONObject.NULL )
					{
						JSONObject addRow = addRows.getJSONObject( j );
						if (checkRowLevelConflict( addRow, deleteRow ) )
						{
							JSONObject resolvedRow = getResolvedRow( addRow, deleteRow );
							if ( resolvedRow != deleteRow )
							{
								this.deleteRows.put( i, JSONObject.NULL );
								break;
							}
							else
							{
								this.addRows.put( j, JSONObject.NULL );
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rows are reattached in add, update, delete order, which can reorder rows within an event.
	 */
	private void constructResolvedEvents() throws Exception
	{
		constructResolvedEvents( this.addRows );
		constructResolvedEvents( this.updateRows );
		constructResolvedEvents( this.deleteRows );

		sortResolvedEvents();
	}

	private void constructResolvedEvents(JSONArray rows) throws Exception
	{
		for (int i = 0; i < rows.length(); i++)
		{
			if (rows.get( i ) != JSONObject.NULL && this.eventMap.has( rows.getJSONObject( i ).optString( "EVENT_ID", null ) ))
			{
				JSONObject row = rows.getJSONObject( i );
				String eventId = row.optString( "EVENT_ID", null );
				JSONObject event;
				if (this.resolvedEventMap.has( eventId ) )
				{
					event = this.resolvedEventMap.getJSONObject( eventId );
				}
				else
				{
					event = this.eventMap.getJSONObject( eventId );
					this.resolvedEventMap.put( eventId, event );
					this.resolvedEvents.put( event );
				}
				// accumulate appends to the empty ROWS array installed by the constructor.
				event.accumulate( "ROWS", row.getJSONObject( "ACTUAL_ROW" ) );
			}
		}
	}

	/**
	 * Ascending exchange sort by the number before the first comma of each event's EVENT_ID.
	 * iEventId follows a swap, so later comparisons use the event now at i. A parse failure is
	 * logged and leaves the order partly sorted.
	 */
	private void sortResolvedEvents()
	{
		try
		{
			if (this.resolvedEvents != null && this.resolvedEvents.length() > 0)
			{
				int eventsLength = this.resolvedEvents.length();
				for (int i = 0; i < eventsLength -1; i++)
				{
					long iEventId = Long.parseLong( this.resolvedEvents.getJSONObject( i ).optString( "EVENT_ID" ).split( "," )[0] );
					for (int j = i+1; j < eventsLength; j++)
					{
						long jEventId = Long.parseLong( this.resolvedEvents.getJSONObject( j ).optString( "EVENT_ID" ).split( "," )[0] );
						if (iEventId > jEventId)
						{
							JSONObject iEvent = this.resolvedEvents.getJSONObject( i );
							this.resolvedEvents.put( i, this.resolvedEvents.getJSONObject( j ) );
							this.resolvedEvents.put( j, iEvent );
							iEventId = jEventId;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			out.log( Level.INFO, "Exception in EventConflictResolver:sortEvents:"+e.getMessage() );
		}
	}

	// Builds nested ROW_ID sub-queries, one per remaining unique column key
	private static DerivedColumn getDerivedColumn(JSONObject uniqueColumns, Iterator keys, String tableName) throws Exception
	{
		// Each level consumes one key from the shared iterator. It selects ROW_ID values matching
		// that name and value that also fall within the next level's set, so keys a and b give
		// rows having both pairs.
		if (keys.hasNext())
		{
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable(tableName));
			subQuery.addSelectColumn(Column.getColumn(tableName, "ROW_ID"));
			String paramName = (String) keys.next();
			String paramValue = uniqueColumns.getString(paramName);
			Criteria uniqueColumnCri = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), paramName, 0);
			uniqueColumnCri = uniqueColumnCri.and(new Criteria(Column.getColumn(tableName, "PARAM_VALUE"), paramValue, 0));
			if (keys.hasNext()) {
				DerivedColumn d = getDerivedColumn(uniqueColumns, keys, tableName);
				Criteria c = new Criteria(Column.getColumn(tableName, "ROW_ID"), d, 8);
				uniqueColumnCri = uniqueColumnCri.and(c);
				subQuery.setCriteria(uniqueColumnCri);
				DerivedColumn dc = new DerivedColumn("ROW_ID", subQuery);
				return dc;
			} else {
				subQuery.setCriteria(uniqueColumnCri);
				DerivedColumn dc = new DerivedColumn("ROW_ID", subQuery);
				return dc;
			}
		}
		// Null when no key remains; the caller checks hasNext first.
		return null;
	}
}

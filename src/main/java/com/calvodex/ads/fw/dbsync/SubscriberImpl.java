/*
 * Pulls sync events from each product server listed in the subscription details, stages them in
 * the ADSDBSyncEvents table, and hands them back for execution. fetchEvents drives the cycle. For
 * each product it calls getEventsFromServer with the last event id and advances that product's
 * entry in serverTransactionMap to the newest id received. It then collects the events either in
 * memory or for batch storage, depending on the BATCH_UPDATE feature. The batchStoreFailed flag
 * set by storeBatchEvents decides whether the advanced ids are saved, and getTotalEventsCount and
 * getBatchEventsToExecute read staged events back page by page, grouped by EVENT_ID.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriberImpl implements Subscriber{
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	/**
	 * Events fetched while BATCH_UPDATE is off; rebuilt by each fetchEvents call and returned by
	 * getEventsToExecute.
	 */
	protected JSONArray events; 
	private JSONArray batchEvents;
	/**
	 * Set by storeBatchEvents; fetchEvents reads it right after the batch store to decide whether
	 * the advanced event ids are saved or dropped.
	 */
	private boolean batchStoreFailed;
	/**
	 * Product id to last received event id; fetchEvents advances entries as events arrive, and
	 * null means the advanced ids were discarded.
	 */
	protected Map<String,String> serverTransactionMap=null;
	/**
	 * Returns one status object per product with FETCH_STATUS success or failure; a failing
	 * product is logged and the others still run. forcePublish is passed to getEventsFromServer
	 * unchanged.
	 */
	public JSONArray fetchEvents (boolean ... forcePublish) {
		JSONArray fetchStatus = new JSONArray();
		try {
			events = new JSONArray();
			batchEvents = new JSONArray();
			serverTransactionMap = DBSyncModulesContainer.getLastSubscriptionDetails();
			Set<String> serverList = serverTransactionMap.keySet();
			for (String productId : serverList) {
				JSONObject productStatus = new JSONObject();
				productStatus.put("PRODUCT_ID", productId);
				productStatus.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
				String lastTransactionIndex = serverTransactionMap.get(productId);
				// The feature is checked against the local product id from
				// CommonUtil.getProductId(), not against the product being fetched.
				boolean isBatchUpdateEnabled = FeatureUtil.isFeatureEnabled(CommonUtil.getProductId(), TableNameConstants.BATCH_UPDATE);
				JSONArray serverEvents = null; 
				try{
					serverEvents = getEventsFromServer(productId, lastTransactionIndex, forcePublish);
					productStatus.put("FETCH_STATUS", "success");
				}
				catch (Exception e) {
					productStatus.put("FETCH_STATUS", "failure");
					productStatus.put("FETCH_ERROR", e.getMessage());
					out.log(Level.INFO," ",e);
				}
				// A null or empty response leaves the product's index untouched even though its
				// status says success. Otherwise the last event in the array is taken as the
				// newest, e.g. ids 40, 41, 42 set the product's entry to 42.
				if(serverEvents!= null && serverEvents.length()!= 0){
					JSONObject lastEvent = serverEvents.getJSONObject(serverEvents.length()-1);
					lastTransactionIndex = lastEvent.optString(TableNameConstants.ADSDBSYNCEVENTS.EVENT_ID, null);
					serverTransactionMap.put(productId, lastTransactionIndex);
					for(int i=0;i<serverEvents.length();i++){
						if(!isBatchUpdateEnabled) {
							events.put(serverEvents.getJSONObject(i));
						}
						else {
							JSONObject event = serverEvents.getJSONObject(i);
							if(event!=null) {
								batchEvents.put(event);
							}
						}
					}
				}
				fetchStatus.put(productStatus);
			}
			if(batchEvents.length()>0) {
				storeBatchEvents(batchEvents);
				// On failure the map is nulled and storeSubscriptionDetails is not called, so the
				// advanced ids for events that were not staged are not saved here.
				if(batchStoreFailed) {
					serverTransactionMap = null;
				}
				else {
					storeSubscriptionDetails();
				}
			}
			// Non-batch events are written to the table only when it already holds staged events;
			// otherwise they stay in memory for getEventsToExecute.
			if(getTotalEventsCount() > 0 && events!=null && events.length() > 0) {
				storeBatchEvents(events);
			}
		}	
		catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
		return fetchStatus;
	}
	public void storeSubscriptionDetails() {
		try {
			// A null map, after a failed batch store or before any fetch, is replaced with the
			// details from getLastSubscriptionDetails before storing.
			if(serverTransactionMap == null){
				serverTransactionMap = DBSyncModulesContainer.getLastSubscriptionDetails();
			}
			DBSyncModulesContainer.storeSubscriptionDetails(serverTransactionMap);
		}	
		catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}		
	}
	public JSONArray getEventsToExecute () {
		return events;
	}
	/**
	 * Orders events in place, ascending by the numeric part of EVENT_ID before the first comma,
	 * swapping whenever a later event has a smaller id. For ids 5, 3, 4: position 0 swaps 5 with
	 * 3, then position 1 swaps 5 with 4, giving 3, 4, 5. An id that does not parse stops the sort,
	 * leaving the array partly sorted and the error logged.
	 */
	public void sortEvents () {
		try {
			if(events!=null) {
				int length = events.length();
				for(int i=0;i<length-1;i++) {
					JSONObject currentEvent = events.getJSONObject(i);
					long currentEventId = Long.parseLong(currentEvent.optString(TableNameConstants.ADSDBSYNCEVENTS.EVENT_ID).split(",")[0]);
					for(int j=i+1;j<length;j++) {
						JSONObject newEvent = events.getJSONObject(j);
						long newEventId = Long.parseLong(newEvent.optString(TableNameConstants.ADSDBSYNCEVENTS.EVENT_ID).split(",")[0]);
						if(currentEventId>newEventId) {
							events.put(i, newEvent);
							events.put(j, currentEvent);
							JSONObject tmpEvent = currentEvent;
							currentEvent = newEvent;
							newEvent=tmpEvent;
							// The swapped-in event becomes the one that later positions are
							// compared against.
							currentEventId = newEventId;
						}
					}
				}
			}
		}
		catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
	}

	/**
	 * productId must parse as a long. A null response or the literal text null returns null, which
	 * fetchEvents treats as no new events. FORCE_PUBLISH is sent only when the first flag is true.
	 */
	protected JSONArray getEventsFromServer(String  productId,String lastEventId,boolean ... forcePublish) throws Exception {
		JSONArray result = null; 
		RestAPI restApi = new RestAPI(); 
		String apiName="FETCH_EVENTS";
		Properties properties = new Properties();
		properties.put("LAST_EVENT_ID", lastEventId);
		if(forcePublish.length!=0 && forcePublish[0]) {
			properties.put("FORCE_PUBLISH", true);
		}
		out.log(Level.INFO, "getting Events from product ID " + productId);
		restApi.execute(Long.parseLong(productId),apiName,properties);
		String responseText = restApi.getResponseText(); 
		if(responseText!=null && !responseText.equals("null"))
			result = new JSONArray(responseText);
		return result;
	}
	public int getBatchEventsCount() {
		return batchEvents != null ? batchEvents.length() : 0;	
	}
	/**
	 * Writes one ADSDBSyncEvents row per event row, plus one ADSDBSyncRowUniqueColumns row per
	 * unique column. All rows are added in a single persistence call, so on an error nothing from
	 * this call is stored. The error is logged and recorded in batchStoreFailed.
	 */
	public void storeBatchEvents(JSONArray events) {
		// Reset on every call so the flag reflects only this store.
		batchStoreFailed = false;
		try {
			DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
			// With a null argument nothing is added and the flag stays false.
			if(events!=null) {
				for(int i=0;i<events.length();i++) {
					JSONObject event = events.getJSONObject(i);
					JSONArray eventRows =  event.getJSONArray("ROWS");
					// EVENT_ID may hold comma-separated parts and only the first is stored, e.g.
					// 17,2 becomes 17, so all rows of the event share that id.
					Long eventId = Long.parseLong(events.getJSONObject(i).optString(TableNameConstants.ADSDBSYNCEVENTS.EVENT_ID).split(",")[0]);
					for(int j=0;j<eventRows.length();j++)
					{
						JSONObject eventRow = eventRows.getJSONObject(j);
						Row r =  new Row("ADSDBSyncEvents");
						String productTagName = eventRow.getString("PUBLISHER_PRODUCT_TAG_NAME");
						String productName = CommonUtil.getProductName(CommonUtil.getProductIdByTagName(productTagName));
						// Rows whose publisher tag name resolves to no product name are skipped
						// without error.
						if(productName != null){
							r.set("EVENT_ID", eventId );

							r.set(TableNameConstants.ADSDBSYNCEVENTS.ROW, eventRow.toString());
							r.set("MODULE_NAME", eventRow.get("MODULE_NAME"));
							r.set("PRODUCT_NAME", productName);
							dataobject.addRow(r);
							List<String> uniqueColumnsList = DBSyncModulesContainer.getUniqueModuleColumnsForModule((String) eventRow.get("MODULE_NAME"));
							JSONArray columns = eventRow.getJSONArray("COLUMNS");

							for(int k=0; k<columns.length();k++){

								JSONObject column = columns.getJSONObject(k);

								String columnName = column.optString("NAME",null);
								// Only columns named in the module's unique-column list get a
								// lookup row, linked to the event row through its ROW_ID.
								if(uniqueColumnsList.contains(columnName)){

									Row uniqueColumnRow = new Row("ADSDBSyncRowUniqueColumns");	
									String value = column.optString("VALUE",null);
									uniqueColumnRow.set(TableNameConstants.ADSDBSYNCROWUNIQUECOLUMNS.ROW_ID,r.get(TableNameConstants.ADSDBSYNCEVENTS.ROW_ID));
									uniqueColumnRow.set(TableNameConstants.ADSDBSYNCROWUNIQUECOLUMNS.PARAM_NAME, columnName);
									uniqueColumnRow.set(TableNameConstants.ADSDBSYNCROWUNIQUECOLUMNS.PARAM_VALUE, value);
									dataobject.addRow(uniqueColumnRow);
								}
							}
						}
					}
				}
				CommonUtil.getPersistence().add(dataobject);
			}
		}
		catch(Exception e) {
			batchStoreFailed = true;
			out.log(Level.INFO, "Exception in storeBatchEvents:" + e.getMessage());
		}
	}
	

	/**
	 * The delete query has no criteria, so every staged event row is removed; errors are only
	 * logged.
	 */
	public void deleteBatchEvents() {
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSDBSyncEvents");
			CommonUtil.getPersistenceLite().delete(deleteQuery); 
		}
		catch(Exception e) {
			out.log(Level.INFO, "Exception in deleteBatchEvents:" + e.getMessage());
		}
	}
	/**
	 * Builds a count of distinct EVENT_ID values grouped by EVENT_ID and hands it to
	 * DBUtil.getQueryResultCount. Any error returns 0, in which case fetchEvents skips storing
	 * in-memory events.
	 */
	public Long getTotalEventsCount(){
		Long count = 0L;
		try {
			String tableName = "ADSDBSyncEvents";
			SelectQuery selectQueryImpl = new SelectQueryImpl(Table.getTable(tableName));							
			Column countColumn = Column.getColumn(tableName, "EVENT_ID");
			countColumn = countColumn.distinct();
			selectQueryImpl.addSelectColumn(countColumn.count());	
			GroupByColumn groupByColumn = new GroupByColumn(Column.getColumn(tableName, "EVENT_ID"),true);
			List<GroupByColumn> groupByColumns = new ArrayList<GroupByColumn>();
			groupByColumns.add(groupByColumn);
			selectQueryImpl.setGroupByClause(new GroupByClause(groupByColumns));
			count = (long)DBUtil.getQueryResultCount(selectQueryImpl, "ADSDBSyncEvents", "EVENT_ID",true);
		}
		catch(Exception e){
			out.log(Level.INFO, "Exception in getTotalEventsCount:" + e.getMessage());
		}
		return count;
	}

	/**
	 * Pages over distinct EVENT_IDs in ascending order with Range(start, limit), then loads every
	 * row of each id. Each event is rebuilt as EVENT_ID, PRODUCT_ID and ROWS parsed from the
	 * stored JSON text. An error stops the loop and returns the events built so far.
	 */
	public JSONArray getBatchEventsToExecute(int start, int limit){
		JSONArray events = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			String tableName = "ADSDBSyncEvents";
			SelectQuery selectQueryImpl = new SelectQueryImpl(Table.getTable(tableName));
			selectQueryImpl.setRange(new Range(start, limit));
			SortColumn sortColumn = new SortColumn("ADSDBSyncEvents","EVENT_ID",true);
			selectQueryImpl.addSortColumn(sortColumn);
			selectQueryImpl.addSelectColumn(Column.getColumn(tableName, "EVENT_ID"));	
			GroupByColumn groupByColumn = new GroupByColumn(Column.getColumn(tableName, "EVENT_ID"),true);
			List<GroupByColumn> groupByColumns = new ArrayList<GroupByColumn>();
			groupByColumns.add(groupByColumn);
			selectQueryImpl.setGroupByClause(new GroupByClause(groupByColumns));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQueryImpl,connection);
			int i=0;
			while(dataSet.next()) 
			{	
				JSONObject event = new JSONObject();					
				Long eventId = (Long) dataSet.getValue("EVENT_ID");
				event.put("EVENT_ID",eventId);
				JSONArray rows = new JSONArray();
				SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
				sql.addSelectColumn(Column.getColumn(null, "*"));
				Criteria c = new Criteria(Column.getColumn(tableName, "EVENT_ID"),eventId,0);
				sql.setCriteria(c);
				DataObject eventsDo  = CommonUtil.getPersistence().get(sql);
				Iterator <Row> it = eventsDo.getRows(tableName);
				while(it.hasNext()) {
					Row r = it.next();
					JSONObject row = new JSONObject((String)r.get(TableNameConstants.ADSDBSYNCEVENTS.ROW));
					rows.put(row);
					// PRODUCT_ID is taken from the first row read; later rows of the same event do
					// not change it.
					if(!event.has("PRODUCT_ID")) {
						event.put("PRODUCT_ID",CommonUtil.getProductId((String)r.get("PRODUCT_NAME")));

					}
				}
				event.put("ROWS", rows);
				events.put(i++, event);
			}			
		}
		catch(Exception e) {
			out.log(Level.INFO, "Exception in getBatchEventsToExecute:" + e.getMessage());
		}
		finally  {
			// Closes the result set and connection even when the loop fails.
			DBUtil.safeClose( null, dataSet, null, null, connection );
		}
		return events;
	}
}

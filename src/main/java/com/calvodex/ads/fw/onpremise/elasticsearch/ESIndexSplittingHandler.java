package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler class for split indices. Caches the split index details stored in the table ADSESIndexSplitting.
 */
public class ESIndexSplittingHandler {

	/**
	 * Maps are keyed by base index name and filled lazily by addIndexToMetaData; each reload
	 * replaces the whole list for a key rather than editing it in place.
	 */
	public static volatile Hashtable<String, ArrayList<MetaIndex>> splitIndices = new Hashtable();
	public static volatile Hashtable<String, String> splitIndexVsLatestIndex = new Hashtable();
	public static volatile Hashtable<String, ArrayList<MetaIndex>> dataSplitIndices = new Hashtable();
	public static Logger logger = Logger.getLogger("ESLogger");

	public static String getLatestIndex(String index){
		// If the load fails with a DataAccessException no entry is written, so this returns null
		// and the next call tries the table again.
		if(!splitIndexVsLatestIndex.containsKey(index)){
			addIndexToMetaData(index);
		}
		return splitIndexVsLatestIndex.get(index);
	}

	public static ArrayList<MetaIndex> getSplitIndices(String index){
		if(!splitIndices.containsKey(index)){
			addIndexToMetaData(index);
		}
		return splitIndices.get(index);
	}

	public static ArrayList<MetaIndex> getDataSplitIndices(String index){
		if(!dataSplitIndices.containsKey(index)){
			addIndexToMetaData(index);
		}
		return dataSplitIndices.get(index);
	}

	/**
	* Method to add splitted index details from the table to MetaData variables <br/>
	* @param baseIndexName 		mandatory/required -> Base index name
	*/
	public static void addIndexToMetaData(String baseIndexName){
		try{
			// Reloads every row for this base index; a base index with no rows still gets empty
			// lists and maps to itself as its own latest index.
			DataObject dObj = (DataObject)CommonUtil.getPersistenceLite().get("ADSESIndexSplitting",new Criteria(Column.getColumn("ADSESIndexSplitting","BASE_INDEX_NAME"),baseIndexName,0,false));
			SortColumn sortColumn = new SortColumn(Column.getColumn("ADSESIndexSplitting","INDEX_UNIQUE_ID"),false);
			dObj.sortRows("ADSESIndexSplitting",new SortColumn[]{sortColumn});
			Iterator itr = null;
			if(!dObj.isEmpty()){
				itr = dObj.getRows("ADSESIndexSplitting");
				int i=0;
				ArrayList<MetaIndex> metaDataIndexesList = new ArrayList<MetaIndex>();
				ArrayList<MetaIndex> dataIndexesList = new ArrayList<MetaIndex>();
				while(itr.hasNext()){
					Row row = (Row)itr.next();
					// The Integer/Long casts assume non-null column values for STATUS and
					// IS_DELETED; the unboxing on the next check would throw on a null.
					MetaIndex index = new MetaIndex((String)row.get("INDEX_NAME"), (String)row.get("BASE_INDEX_NAME"), (Timestamp)row.get("SPLIT_TIME"), (Long)row.get("MIN_EVENT_TIME_IN_MILLS"), (Long)row.get("MAX_EVENT_TIME_IN_MILLS"), (Integer)row.get("TYPE"));
					metaDataIndexesList.add(index);
					// Only rows with STATUS 1 and IS_DELETED false are queryable data indices;
					// every row still goes into the full metadata list.
					if((((int)row.get("STATUS")) == 1) && (!(Boolean)row.get("IS_DELETED"))) {
						dataIndexesList.add(index);
					}
					// Rows are sorted by INDEX_UNIQUE_ID descending, so the first row is the latest index
					if(i == 0) {
						splitIndexVsLatestIndex.put(baseIndexName, index.index);
						i++;
					}

				}
				splitIndices.put(baseIndexName, metaDataIndexesList);
				dataSplitIndices.put(baseIndexName, dataIndexesList);
			}else{
				splitIndices.put(baseIndexName, new ArrayList<MetaIndex>());
				dataSplitIndices.put(baseIndexName, new ArrayList<MetaIndex>());
				splitIndexVsLatestIndex.put(baseIndexName, baseIndexName);
			}
		}catch (DataAccessException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	* Method to get splitted index for particular base index <br/>
	* @param baseIndexName 		mandatory/required -> Base index name
	* @param minEventTime 		not-mandatory/ default value null 	-> MinEventTime in MilliSeconds
	* @param maxEventTime 		not-mandatory/ default value null 	-> MaxEventTime in MilliSeconds 
	*
	* @return ArrayList of splitted index corresponding to Base Index (Parameter) 
	* & splittedIndex corresponding to Time Interval (minEventTime, maxEventTime)
	*/
	public static ArrayList<String> getSplitIndices(String baseIndexName, Long minEventTime, Long maxEventTime){
		return getSplitIndices(baseIndexName, minEventTime, maxEventTime, null);
	}

	/**
	* Method to get splitted index for particular base index <br/>
	* @param baseIndexName 		mandatory/required -> Base index name
	* @param minEventTime 		not-mandatory/ default value null 	-> MinEventTime in MilliSeconds
	* @param maxEventTime 		not-mandatory/ default value null 	-> MaxEventTime in MilliSeconds  
	* @param type 				not-mandatory/ default value null 	-> Type of the split index
	*
	* @return ArrayList of splitted index corresponding to Base Index (Parameter), Type(4th Parameter) 
	* & splittedIndex corresponding to Time Interval (minEventTime, maxEventTime)
	*/
	public static ArrayList<String> getSplitIndices(String baseIndexName, Long minEventTime, Long maxEventTime, Integer type){
		// Loads on first use; if the load fails, the containsKey check below keeps the result an
		// empty list rather than null.
		if(!dataSplitIndices.containsKey(baseIndexName)){
			addIndexToMetaData(baseIndexName);
		}
		ArrayList<String> splittedIndexList = new ArrayList<String>();
		if(dataSplitIndices.containsKey(baseIndexName)) {
			ArrayList<MetaIndex> indices = dataSplitIndices.get(baseIndexName);
			if(indices != null){
				for(MetaIndex index : indices){
					// With a type given, indices that have no type are left out; with a null type,
					// every type matches.
					if(type != null && (index.type == null || !index.type.equals(type))){
						continue;
					}
					if(!index.baseIndex.equalsIgnoreCase(baseIndexName)) {
						continue;
					}
					//Time range for supplied query (Given minEventTime & maxEventTime values)
					if((minEventTime == null || maxEventTime == null)									// If either bound is missing, return splitted index
							|| ((index.minDateInMillis <= minEventTime) && (minEventTime <= index.maxDateInMillis))
							|| ((index.minDateInMillis <= maxEventTime) && (maxEventTime <= index.maxDateInMillis))
							|| ((minEventTime <= index.minDateInMillis) && (index.minDateInMillis <= maxEventTime))
							|| ((minEventTime <= index.maxDateInMillis) && (index.maxDateInMillis <= maxEventTime))) {
						splittedIndexList.add(index.index);
					}
				}
			}
		}
		return splittedIndexList;
	}

	/**
	* Method to update IS_DELETED column in the table ADSESIndexSplitting for the given index <br/>
	* @param index 			mandatory/required -> Index name
	* @param deletedMark 	value to set for IS_DELETED
	*/
	public static void updateIndexState(String index, boolean deletedMark){
		try{
			UpdateQuery model = new UpdateQueryImpl("ADSESIndexSplitting");
			model.setCriteria(new Criteria(Column.getColumn("ADSESIndexSplitting", "INDEX_NAME"), index, 0,false));
			model.setUpdateColumn("IS_DELETED", deletedMark);
			CommonUtil.getPersistenceLite().update(model);
			// The base name is taken as the text before the first underscore, so "audit_2" reloads
			// "audit"; a base name that itself contains an underscore would reload the wrong key.
			addIndexToMetaData(index.split("_")[0]);
		}catch(Exception e){
			logger.log(Level.INFO, "Error while updating splitted index status : "+index, e);
		}
	}

	/**
	* Method to delete index in the table ADSESIndexSplitting <br/>
	* @param index 			mandatory/required -> Index name
	*/
	public static void deleteSplitIndex(String index){
		try{
			DeleteQuery delQuery = new DeleteQueryImpl("ADSESIndexSplitting");
			delQuery.setCriteria(new Criteria(Column.getColumn("ADSESIndexSplitting", "INDEX_NAME"), index, 0,false));
			CommonUtil.getPersistenceLite().delete(delQuery);
			// Same base-name rule as updateIndexState; the cache is only refreshed when the delete
			// succeeds.
			addIndexToMetaData(index.split("_")[0]); //To Sync corresponding Index(Refer - addIndexToMetaData())
		}catch(Exception e){
			logger.log(Level.INFO, "Error while deleting dropRestore : "+index, e);
		}
	}

	//To hold the splitting index details
	public static class MetaIndex{
		public String index;
		public String baseIndex;
		public Timestamp splitTime;
		public Long minDateInMillis;
		public Long maxDateInMillis;
		public Integer type;

		public MetaIndex(String index, String baseIndex, Timestamp splitTime, Integer type){
			this.index = index;
			this.baseIndex = baseIndex;
			this.splitTime = splitTime;
			this.type=type;
		}

		/**
		 * minDateInMillis and maxDateInMillis stay null with the shorter constructor, and the
		 * range test in getSplitIndices unboxes them, so such entries must not reach that test
		 * with both bounds set.
		 */
		public MetaIndex(String index, String baseIndex, Timestamp splitTime, Long minDateInMillis, Long maxDateInMillis, Integer type){
			this.index = index;
			this.baseIndex = baseIndex;
			this.splitTime = splitTime;
			this.maxDateInMillis = maxDateInMillis;
			this.minDateInMillis = minDateInMillis;
			this.type=type;
		}
	}
}

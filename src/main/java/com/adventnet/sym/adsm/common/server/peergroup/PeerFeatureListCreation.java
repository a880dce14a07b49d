/*
 * Picks and stores weighted attribute features for one domain, object table and model.
 * createFeatureList scores each candidate through getFeatureVsWeightage, which runs three count
 * queries (total rows, filled rows, distinct values) restricted to the domain and IS_DELETED equal
 * to 1. It then sorts by weight and trims to FEATURE_LIST_SIZE, first through the overlapping-pair
 * groups and then by dropping the lowest weights. Finally it replaces the stored rows through
 * addPeerFeatureList. Every method catches its own exceptions, prints them and returns what it has
 * so far.
 */
package com.adventnet.sym.adsm.common.server.peergroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PeerFeatureListCreation {
    private String domainName;
    private String objectTable;
    private Long modelId;
    public static Logger logger = Logger.getLogger("AnomalyDetectionLogger");
    /**
     * Filled rate is a percentage; a feature must exceed 60 strictly to be scored at all.
     */
    public static final double FILLED_RATE_THRESHOLD = 60.0;
    public static final double MAXIMUM_WEIGHTAGE = 10.0;
    public static final double FILLED_RATE_COEFFICIENT = 0.7;
    /**
     * Evaluates to 0.3, so the final weight mixes 70% filled score with 30% distinct score.
     */
    public static final double DISTINCT_RATE_COEFFICIENT = 1 - FILLED_RATE_COEFFICIENT;
    public static final Integer FEATURE_LIST_SIZE = 4;
    /**
     * The distinct score peaks at a 50% distinct rate and falls to zero at 0% or 100%.
     */
    public static final Integer DISTINCT_BELL_CONSTANT = 50;
    /**
     * In each pair, the lower-weight member is removed before plain lowest-weight trimming starts.
     */
    public static final String[] OVERLAPPING_FIELD1 = {"CITY", "COUNTRY"};
    public static final String[] OVERLAPPING_FIELD2 = {"COMPANY", "OFFICE"};
    public static final String[] OVERLAPPING_FIELD3 = {"DEPARTMENT", "TITLE"};

	/**
	 * These three values scope every count query and every stored feature row.
	 */
	public PeerFeatureListCreation(String domainName, String objectTable, Long modelId){
		this.domainName = domainName;
		this.objectTable = objectTable;
		this.modelId = modelId;
	}

    /**
     * Returns at most FEATURE_LIST_SIZE entries, ordered from lowest to highest weight. If one or
     * no features score, it returns an empty list and stores nothing.
     */
    public List<Map.Entry<String, Double>> createFeatureList(List<String> allFeatureList){
    	List<Map.Entry<String, Double>> featureWeightageList  = new ArrayList<>();
 
    	try{
    		featureWeightageList = getFeatureVsWeightage(allFeatureList);
    		if(featureWeightageList.size()>1){
    			// An ascending order puts the lowest weights at index 0, which the remove(0) loop
    			// below relies on.
    			featureWeightageList.sort(Map.Entry.comparingByValue());
    			if(featureWeightageList.size()>FEATURE_LIST_SIZE){
    				// Example: take six features that include CITY 7.1, COUNTRY 8.0, COMPANY and
    				// OFFICE. The first group drops CITY, leaving five. The second group drops the
    				// lower of COMPANY and OFFICE, leaving four, and the loop below then has
    				// nothing left to remove.
    				getPriorityFeatureList(featureWeightageList);
    				while(featureWeightageList.size()>FEATURE_LIST_SIZE){
    					featureWeightageList.remove(0);
    				}
    			}

    			// Rows are written only when at least two features survive.
    			addPeerFeatureList(featureWeightageList);

    		}
    		else{
    			featureWeightageList  = new ArrayList<>();
    			logger.log(Level.INFO, "Feature List not prepared for "+domainName + " "+objectTable);
    		}
	    }catch(Exception ex){
	        ex.printStackTrace();
	    }

    	return featureWeightageList;
    }

    /**
     * Deletes every existing row for this domain, table and model before inserting, so a rerun
     * replaces the feature set instead of adding to it.
     */
    public void addPeerFeatureList(List<Map.Entry<String, Double>> featureWeightageList){
    	try{
			Criteria criteria = new Criteria(Column.getColumn("ADMPPeerFeatureList", "DOMAIN_NAME"),domainName, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADMPPeerFeatureList", "OBJECT_TABLE"),objectTable, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ADMPPeerFeatureList", "MODEL_ID"),modelId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(criteria);
			// All rows go into one DataObject and are inserted with a single add call.
			DataObject dObj = CommonUtil.getPersistence().constructDataObject();
			for(Map.Entry<String, Double> entry : featureWeightageList){
			 	Row featureRow = new Row("ADMPPeerFeatureList");
			 	featureRow.set("DOMAIN_NAME",domainName);
			 	featureRow.set("FEATURE_NAME",entry.getKey());
			 	featureRow.set("FEATURE_WEIGHT",entry.getValue());
			 	featureRow.set("OBJECT_TABLE",objectTable);
			 	featureRow.set("MODEL_ID",modelId);
			 	dObj.addRow(featureRow);
			}
			CommonUtil.getPersistence().add(dObj);
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }

	/**
	 * Mutates the list in place. Groups are tried in order: city/country, company/office,
	 * department/title. Each group removes at most one entry, and the method stops as soon as the
	 * size is at most FEATURE_LIST_SIZE.
	 */
	public void getPriorityFeatureList(List<Map.Entry<String, Double>> featureWeightageList){
		try{
			List<Set<String>> overlappingFieldsGroups = Arrays.asList(new HashSet<>(Arrays.asList(OVERLAPPING_FIELD1)),  
																	  new HashSet<>(Arrays.asList(OVERLAPPING_FIELD2)), 
																	  new HashSet<>(Arrays.asList(OVERLAPPING_FIELD3)));
			for (Set<String> overlappingFields : overlappingFieldsGroups) {
				if(featureWeightageList.size()<=FEATURE_LIST_SIZE){
					return;
				}
				removeLowestWeightageFromOverlapping(featureWeightageList, overlappingFields);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The strict less-than keeps the first entry found on ties. A group with only one member in
	 * the list still loses that member. Nothing is removed if no member is present or the list is
	 * already at the limit.
	 */
	private static void removeLowestWeightageFromOverlapping(List<Map.Entry<String, Double>> list, Set<String> overlappingFields) {
        Map.Entry<String, Double> lowestWeightageEntry = null;
        for (Map.Entry<String, Double> entry : list) {
            if (overlappingFields.contains(entry.getKey())) {
                if (lowestWeightageEntry == null || entry.getValue() < lowestWeightageEntry.getValue()) {
                    lowestWeightageEntry = entry;
                }
            }
        }
        if (lowestWeightageEntry != null && list.size()>FEATURE_LIST_SIZE) {
            list.remove(lowestWeightageEntry);
        }
    }


    /**
     * Example: 200 rows, 150 filled and 40 distinct give filledRate 75 and distinctRate 20. The
     * filled score is 7.5 and the distinct score is (1 − 30/50) × 10 = 4.0. The result is 0.7 ×
     * 7.5 + 0.3 × 4.0 = 6.45. The rounded value serves only as the greater-than-zero filter; the
     * entry keeps the unrounded weight.
     */
    public List<Map.Entry<String, Double>> getFeatureVsWeightage(List<String> allFeatureList) {
    	List<Map.Entry<String, Double>> featureWeightageList = new ArrayList<>();
    	try{
    		Integer totalCount = 0;
	        totalCount = getObjectCount();
	        // A zero count, including the 0 returned when the count query fails, skips every field
	        // and avoids dividing by zero.
	        if(totalCount>0){
		        for (String field : allFeatureList) {
		            // Each name in allFeatureList is used directly as a column of objectTable.
		            double filledRate = 0, distinctRate = 0;
		            filledRate = ((double) getFilledRowsCount(field) / totalCount) * 100;
		            distinctRate = ((double) getDistinctValueCount(field) / totalCount) * 100;
		            if (filledRate > FILLED_RATE_THRESHOLD) {
		                double filledWeightage = (filledRate / 100) * MAXIMUM_WEIGHTAGE;
		                double distinctWeightage =  (1 - Math.abs((distinctRate - DISTINCT_BELL_CONSTANT) / DISTINCT_BELL_CONSTANT)) * MAXIMUM_WEIGHTAGE;
		                double resultantWeightage = FILLED_RATE_COEFFICIENT * filledWeightage + DISTINCT_RATE_COEFFICIENT * distinctWeightage ;
		                Integer resultantWeightageInt = (int)(Math.round(resultantWeightage));
		                if(resultantWeightageInt>0){
		                	featureWeightageList.add(new AbstractMap.SimpleEntry<>(field, resultantWeightage));
		                }
		            }
		        }
	    	}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}	
        return featureWeightageList;
    }

    /**
     * Counts rows for the domain whose IS_DELETED is 1; returns 0 when the query throws.
     */
    public Integer getObjectCount(){
    	Integer count = 0;
    	try{
    		SelectQuery query = new SelectQueryImpl(Table.getTable(objectTable));
    		Criteria crit = new Criteria(Column.getColumn(objectTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
    		crit = crit.and(new Criteria(Column.getColumn(objectTable, "IS_DELETED"), 1, QueryConstants.EQUAL));
	        query.setCriteria(crit);
	        // Builds COUNT(*) as the single select column read by DBUtil.getCount.
	        Column countColumn = Column.getColumn(null, "*");
	        query.addSelectColumn(countColumn.count());
	        count = DBUtil.getCount(query);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return count;
    }

    public Integer getFilledRowsCount(String fieldName){
    	Integer count = 0;
    	try{
    		SelectQuery query = new SelectQueryImpl(Table.getTable(objectTable));
    		Criteria crit = new Criteria(Column.getColumn(objectTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
    		crit = crit.and(new Criteria(Column.getColumn(objectTable, "IS_DELETED"), 1, QueryConstants.EQUAL));
    		// A value counts as filled only when it is non-null and neither "" nor "-".
    		crit = crit.and(new Criteria(Column.getColumn(objectTable, fieldName), null, QueryConstants.NOT_EQUAL));
	        crit = crit.and(new Criteria(Column.getColumn(objectTable, fieldName), new String[]{"", "-"}, QueryConstants.NOT_IN));
	        query.setCriteria(crit);
	        Column countColumn = Column.getColumn(null, "*");
	        query.addSelectColumn(countColumn.count());
	        count = DBUtil.getCount(query);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return count;
    }

	/**
	 * Applies the same filters as getFilledRowsCount, so the distinct count never exceeds the
	 * filled count.
	 */
	public Integer getDistinctValueCount(String fieldName) {
		Integer count = 0;

		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(objectTable));
			Criteria crit = new Criteria(Column.getColumn(objectTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(objectTable, "IS_DELETED"), 1, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(objectTable, fieldName), null, QueryConstants.NOT_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(objectTable, fieldName), new String[]{"", "-"}, QueryConstants.NOT_IN));
			query.setCriteria(crit);

			// Count distinct values
			Column fieldColumn = Column.getColumn(objectTable, fieldName).distinct().count();
			query.addSelectColumn(fieldColumn);

			count = DBUtil.getCount(query);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return count;
	}

}

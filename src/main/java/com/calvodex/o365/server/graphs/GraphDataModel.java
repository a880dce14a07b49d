/*
 * Turns tabular JSONArray report data, whose first row holds headers, into a label row plus data
 * rows for charting. getSumAggregate sums numeric columns per header name and can keep only the
 * largest totals. getCountAggregate either counts header names or, in date mode, tallies cell
 * values per calendar day in the user's time zone. getTimeSeries pivots a "Message Count" row into
 * per-category, per-date totals, and getMultiCount counts success or true cells per row. The
 * methods share no state and write only to the arrays they create.
 */
package com.calvodex.o365.server.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphDataModel {
    
    /**
     * Uses the default resource bundle, needed only for the localized label that replaces a "-"
     * header.
     */
    public static JSONArray getSumAggregate(JSONArray rawData, JSONObject config) throws Exception{
        return getSumAggregate(rawData, config, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
   /**
    * Sums each data column under its header name, so columns sharing a header merge into one
    * total. For [["Type","A","B"],["x",2,3],["y",4,1]] the totals are A=6 and B=4, giving
    * [["Type","A","B"],["x",6,4]]. Non-empty input needs at least two rows, since the data row
    * starts with the first cell of row 1; empty input yields an empty array.
    */
   public static JSONArray getSumAggregate(JSONArray rawData,JSONObject config,ADSResourceBundle rb) throws Exception{
        JSONArray aggData =new JSONArray();
        JSONObject test =new JSONObject();
        if(rawData.length()>0){
            int tmplen=rawData.getJSONArray(0).length();
            for(int i=1;i<tmplen;i++){
                for(int j=0;j<rawData.length();j++){
                      JSONArray initin = rawData.getJSONArray(j);
                      // Skips the header row; i is never 0 here because the column loop starts at
                      // 1.
                      if(i!=0 && j!=0){
                            if(test.has(rawData.getJSONArray(0).get(i).toString())){
                                long nwVal=test.getLong(rawData.getJSONArray(0).get(i).toString())+initin.getLong(i);
                                test.put(rawData.getJSONArray(0).get(i).toString(), nwVal);
                            }
                            else{
                                long nwVal= initin.getLong(i);
                                test.put(rawData.getJSONArray(0).get(i).toString(), nwVal);
                            }
                        }
                    }
            }
             JSONArray labels = new JSONArray();
            JSONArray data = new JSONArray();
            labels.put(rawData.getJSONArray(0).get(0).toString());
            data.put(rawData.getJSONArray(1).get(0).toString());
            // A null config emits every total in the JSONObject's key-iteration order; a config
            // without ROW_COUNT leaves only the two leading cells.
            Iterator it;
            if(config == null){
				
    			it = test.keys();
    			while(it.hasNext()){
    			    String key = (String) it.next();
    			    if(key.equalsIgnoreCase("-")){
    				labels.put(rb.getString("o365.common.text.none"));
    			    }
    			    else{
    				labels.put(key);
    			    }
    			    data.put(test.getLong(key));
    			}
            }
            else if(config.has("ROW_COUNT")){
                // Sorted by total, largest first; equal totals share one key, so the later label
                // replaces the earlier one.
                TreeMap<Long, String> values = new TreeMap<Long, String>(Collections.reverseOrder());
                it = test.keys();
                while(it.hasNext()){
                    String key = (String) it.next();
                    if(key.equalsIgnoreCase("-")){
                        values.put(test.getLong(key), rb.getString("o365.common.text.none"));
                    }
                    else{
                        values.put(test.getLong(key),key);
                    }
                }
                int rowCount=config.getInt("ROW_COUNT");
                int itr=0;
                for(Map.Entry<Long, String> entry:values.entrySet()){
                    data.put(entry.getKey());
                    labels.put(entry.getValue());
                    // The check follows the first put, so a zero or negative ROW_COUNT still emits
                    // one entry.
                    if((++itr)>=rowCount){
                        break;
                    }
                }
            }
            aggData.put(labels);
            aggData.put(data);
        }
    return aggData;
   }//end of function

    public static JSONArray getCountAggregate(JSONArray inputData, JSONObject gModel) throws Exception {
        // Reads USER_ID from gModel to pick the bundle, so gModel must carry that field.
        return getCountAggregate(inputData, gModel, HDTAuthHandler.getDefaultADSResourceBundle(gModel.getLong("USER_ID")));
    }
   public static JSONArray getCountAggregate(JSONArray inputData,JSONObject gModel,ADSResourceBundle rb) throws Exception{
    JSONArray aggData = new JSONArray();
        if(inputData.length()!=0){
                int tmplen = inputData.getJSONArray(0).length();
                // Date mode: row 0 cells after the first are epoch milliseconds, and every other
                // row's cell in that column is a value to tally.
                if(gModel.getBoolean("isDateTime")) {
					SimpleDateFormat userDateFormat = TimeZoneHandler.getSimpleDateFormat(gModel.getLong("USER_ID"));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					sdf.setTimeZone(userDateFormat.getTimeZone());
					HashMap<Long,JSONObject> hm = new HashMap<Long,JSONObject>();
					JSONObject obj;
					for(int i=1;i<tmplen;i++){
                        for(int j=1;j<inputData.length();j++){
							// Formatting to yyyy-MM-dd and parsing back in the user's time zone
							// truncates the timestamp to that local day's midnight, so timestamps
							// on the same day share one key.
							Long dateKey = sdf.parse(sdf.format(new Date(inputData.getJSONArray(0).getLong(i)))).getTime();
								if(hm.containsKey(dateKey)) {
									obj = hm.get(dateKey);
									// The key comes from optString with a "null" default. A missing
									// cell is therefore counted under the "null" key
									// rather than skipped.
									if(obj.has(inputData.getJSONArray(j).optString(i,"null"))) {
										obj.put(inputData.getJSONArray(j).optString(i,"null"), obj.getLong(inputData.getJSONArray(j).optString(i,"null"))+1);
									} else {
										obj.put(inputData.getJSONArray(j).optString(i,"null"), 1);
									}
									hm.put(dateKey, obj);
								} else {
									obj = new JSONObject();
									obj.put(inputData.getJSONArray(j).optString(i,"null"), 1);
									hm.put(dateKey, obj);
								} 
                        }    
                    }
                    JSONArray labels = new JSONArray();
					labels.put(inputData.getJSONArray(0).get(0).toString());
                    // Sorting the Long day keys orders the labels chronologically; each label is
                    // later used to fetch its day back from hm.
                    Object[] keys = hm.keySet().toArray();
					Arrays.sort(keys);
					for(Object key : keys) {
						labels.put(key);
					}
                    aggData.put(labels);
                    // Builds one series row per distinct value, named by its first cell, with each
                    // day's count at that day's label index. One day D holding ok and fail gives
                    // [["Date",D],["ok",1],["fail",1]].
                    for(int i = 1 ; i < labels.length() ; i++) {
                        obj = hm.get(labels.get(i));
                        Iterator<String> intItr = obj.keys();
                        while(intItr.hasNext()) {
                        	String intKey = intItr.next();
							Object value = obj.get(intKey);
                            // Tallies for the value "0" are left out of the series.
                            if(intKey.equalsIgnoreCase("0")){
                                continue;
                            }
							int insertAtIndex = -1;
							boolean keyAlreadyExists = false;
							for(int j = 1 ; j< aggData.length() ; j++) {
								if(aggData.getJSONArray(j).get(0).equals(intKey)) {
									keyAlreadyExists = true;
									insertAtIndex = j ;
									break;
								}
							}
							if(keyAlreadyExists) {
								JSONArray targetArray = aggData.getJSONArray(insertAtIndex);
								// Putting at an index past the end pads with nulls, which the pass
								// below replaces.
								targetArray.put(i,value);
								aggData.put(insertAtIndex,targetArray);
							} else {
								insertAtIndex = aggData.length();
								JSONArray targetArray = new JSONArray();
								targetArray.put(intKey);
								targetArray.put(i, value);
								aggData.put(insertAtIndex, targetArray);
							}
                        }
                    }	
					// Fills gaps with 0 so every row matches the label row's length on days when a
					// value did not occur.
					for(int i = 0 ; i < aggData.length() ; i++) {
						for(int j = 0 ; j < labels.length() ; j++) {
							if(aggData.getJSONArray(i).isNull(j)) {
								aggData.getJSONArray(i).put(j,0);
							}
						}
					}			
				} else {
					// Counts header names, not cell values: each header gains one per row, header
					// row included, so with 4 rows a name used in two columns gets 8.
					JSONObject test = new JSONObject();
					for(int i=1;i<tmplen;i++){
						for(int j=0;j<inputData.length();j++){
							if(test.has(inputData.getJSONArray(0).get(i).toString())){
								long nwVal = test.getLong(inputData.getJSONArray(0).get(i).toString())+1;
								test.put(inputData.getJSONArray(0).get(i).toString(), nwVal);
							} else {
								long nwVal = 1;
								test.put(inputData.getJSONArray(0).get(i).toString(), nwVal);
							}
						}
					}
					JSONArray labels = new JSONArray();
					JSONArray data = new JSONArray();
					labels.put(inputData.getJSONArray(0).get(0).toString());
					data.put("COUNT");
					Iterator it = test.keys();
					while(it.hasNext()){
						String key = (String) it.next();
						if(key.equalsIgnoreCase("-")){
							labels.put(rb.getString("o365.common.text.none"));
						}
						else{
							labels.put(key);
						}
						data.put(test.getLong(key));
					}
					aggData.put(labels);
					aggData.put(data);
				}
            }
            return aggData;
    }//end of function
	
	
	/**
	 * Pivots categories against dates and sums the "Message Count" row. For
	 * [["Date","d1","d1","d2"],["Type","mail","mail","chat"],["Message Count",3,2,5]] the result
	 * is [["Date","d1","d2"],["mail",5,0],["chat",0,5]]. Without a "Message Count" row, cIndex
	 * stays -1 and the lookup at allC throws.
	 */
	public static JSONArray getTimeSeries(JSONArray jresp) throws Exception{
		JSONArray tS = new JSONArray();
		JSONArray dates =  jresp.getJSONArray(0);
		JSONArray uDates=new JSONArray();
		// Keeps the first occurrence of each date, compared case-insensitively, so the header cell
		// stays first in the label row.
		for(int i=0;i<dates.length();i++){
			//unique dates
			boolean pre=false;
			for(int j=0;j<uDates.length();j++){
				if(dates.optString(i,null).equalsIgnoreCase(uDates.optString(j,null))){
					pre=true;
					break;
				}
			}
			if(!pre){
				uDates.put(dates.get(i));
			}
		}
		tS.put(uDates);
		int cIndex=-1;
		// Adds one row per distinct category value after column 0 in every non-count row, and
		// records which row holds the counts.
		for(int i=1;i<dates.length();i++){
			for(int k=1;k<jresp.length();k++){
				JSONArray inn =  jresp.getJSONArray(k);
				if(!inn.optString(0,null).equalsIgnoreCase("Message Count")){
					boolean fin = false;
					int yindex=-1;
					for(int l=0;l<tS.length();l++){
						JSONArray tinn=tS.getJSONArray(l);
						if(tinn.optString(0,null).equalsIgnoreCase(inn.optString(i,null))){
							fin=true;
							yindex=l;
							break;
						}
					}
					if(!fin){
						tS.put(new JSONArray().put(inn.optString(i,null)));
					}
				} else { 
					cIndex=k;
				}
			}
		}
		// Gives each category a zero slot per unique date before the sums are added.
		for(int l=0;l<tS.length();l++){
			JSONArray inn = tS.getJSONArray(l);
			for(int j=0;j<tS.getJSONArray(0).length();j++){
				if(inn.isNull(j)){
					inn.put(j,0);
				}
			}
		}
		JSONArray allC = jresp.getJSONArray(cIndex);
		for(int k=1;k<jresp.length();k++){
			if(k!=cIndex){
				// For each column, finds the category row named by this row's cell and the slot
				// for that column's date, then adds the column's count.
				for(int i=1;i<allC.length();i++){
					int lval = -1;
					for(int l=0;l<tS.length();l++){
						if(tS.getJSONArray(l).optString(0,null).equalsIgnoreCase(jresp.getJSONArray(k).optString(i,null))){
							lval=l;
							break;
						}
					}
					int jval = -1;
					for(int j=0;j<tS.getJSONArray(0).length();j++){
						if(tS.getJSONArray(0).optString(j,null).equalsIgnoreCase(jresp.getJSONArray(0).optString(i,null))){
							jval = j;
							break;
						}
					}
					tS.getJSONArray(lval).put(jval, tS.getJSONArray(lval).getLong(jval)+allC.getLong(i));
				}
			}
		}
		return tS;
	}//end of function
    /**
     * Counts, per row, the cells after the first that equal "success" or "true" ignoring case,
     * keyed by the row's first cell. A repeated first cell resets to 0, so the last such row wins.
     * [["login","success","fail","TRUE"]] gives [["null","login"],["Count",2]].
     */
    public static JSONArray getMultiCount(JSONArray inputData) throws Exception{
	JSONObject aggregatedData = new JSONObject();	
	for(int i = 0;i<inputData.length();i++){
	    JSONArray in = inputData.getJSONArray(i);
	    aggregatedData.put(in.optString(0,null), 0);
	    for(int j = 1; j<in.length();j++){
		if(in.optString(j,null).equalsIgnoreCase("success") || in.optString(j,null).equalsIgnoreCase("true")){
		    aggregatedData.put(in.optString(0,null), 1+aggregatedData.getInt(in.optString(0,null)));
		}
	    }
	}
	JSONArray labels = new JSONArray();
	JSONArray data = new JSONArray();
	labels.put("null");
	data.put("Count");
	Iterator it = aggregatedData.keys();
	while(it.hasNext()){
	    String key = (String) it.next();
	    labels.put(key);
	    data.put(aggregatedData.getInt(key));
	}
	JSONArray result = new JSONArray();
	result.put(labels);
	result.put(data);
	return result;
    }
}

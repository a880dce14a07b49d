/*
 * Turns a JSON graph model into JFreeChart pie and bar datasets. Both methods read the
 * REPORT_COUNTS and REPORT_DISPLAY_NAMES objects under GRAPH_DATA and pair their entries by the
 * same numeric string key.
 */
package com.adventnet.sym.adsm.common.webclient.graphs;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.json.JSONObject;

public class DataSetProducer {
	public PieDataset producePieDataset(JSONObject dataModel){
	
    	DefaultPieDataset dataSet = new DefaultPieDataset();
    	
   	 try {
    	JSONObject graphData = dataModel.getJSONObject("GRAPH_DATA");
    	JSONObject reportsCount = graphData.getJSONObject("REPORT_COUNTS");
    	JSONObject displayNames = graphData.getJSONObject("REPORT_DISPLAY_NAMES");
    	
    	 // Keys must run from "1" to n, where n is the number of display names. For example, names
    	 // {"1":"A","2":"B"} with counts {"1":5,"2":3} give slices A=5 and B=3.
    	 for(int i=1; i <= displayNames.length(); i++){
			String key = Integer.toString(i);
			String keyVal = displayNames.getString(key);
			dataSet.setValue(keyVal, reportsCount.getInt(key));
    	 }
   	 
   	 } catch (Exception e) {
			e.printStackTrace();
		}
   	 
   	 return dataSet;
	}
	
	public CategoryDataset produceBarDataset(JSONObject dataModel){
		
		DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
		try{
		JSONObject graphData = dataModel.getJSONObject("GRAPH_DATA");
		JSONObject reportsCount = graphData.getJSONObject("REPORT_COUNTS");
    	JSONObject displayNames = graphData.getJSONObject("REPORT_DISPLAY_NAMES");

		 for(int i=1; i <= displayNames.length(); i++){
			    String key = Integer.toString(i);
				String keyVal = displayNames.getString(key);
				// Each report becomes its own series, named by its display name, in a column named
				// by its index.
				dataSet.addValue(reportsCount.getInt(key), keyVal, key);
	   	 }
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return dataSet;
	}
}

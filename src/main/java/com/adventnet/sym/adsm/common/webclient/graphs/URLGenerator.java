/*
 * Gives each bar or pie section a link read from the REPORT_URLS object inside GRAPH_DATA, keyed
 * by the category or section key.
 */
package com.adventnet.sym.adsm.common.webclient.graphs;

import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.json.JSONObject;

public class URLGenerator  implements CategoryURLGenerator, PieURLGenerator {

	private JSONObject reportUrls = null;

	/**
	 * If GRAPH_DATA or REPORT_URLS is missing, the error is printed and reportUrls stays null.
	 */
	public URLGenerator(JSONObject dataModel){

		try {
			JSONObject graphData = dataModel.getJSONObject("GRAPH_DATA");
			this.reportUrls =  graphData.getJSONObject("REPORT_URLS");
		} catch(Exception e){
			e.printStackTrace(); 
		}
 	}

 	/**
 	 * Any lookup failure, including a missing key or null map, is printed and yields null.
 	 */
 	public String generateURL(CategoryDataset dataSet, int series, int category){

		String url = null;
		try {
			// The column key is looked up using the category index, so each category gets the
			// link stored under its own key.
			String key = (String) dataSet.getColumnKey(category);
			url = this.reportUrls.getString(key);
		} catch (Exception e){
			e.printStackTrace();
		}
 		return url;
 	}

	public String generateURL(PieDataset dataSet, Comparable section, int index){
		String url = null;
		try {
			// The key is taken from the dataset by index rather than from the section argument.
			String key = (String) dataSet.getKey(index);
			url = reportUrls.getString(key);
		} catch (Exception e){
			e.printStackTrace();
		}
		return url;
 	}
}

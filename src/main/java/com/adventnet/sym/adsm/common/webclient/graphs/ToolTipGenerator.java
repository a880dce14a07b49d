/*
 * Builds hover text for both category and pie charts as the item's key, " = ", and its value cut
 * to an integer, so 3.7 under "Errors" reads "Errors = 3".
 */
package com.adventnet.sym.adsm.common.webclient.graphs;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;

public class ToolTipGenerator implements CategoryToolTipGenerator, PieToolTipGenerator 
{
	public String generateToolTip(CategoryDataset dataSet, int series, int category) 
	{
		
		// The row key must be a String or the cast fails.
		String paramName = (String)dataSet.getRowKey(series);
		String toolTip = paramName + " = "+ (dataSet.getValue(series,category)).intValue();

		return toolTip;
	}

	public String generateToolTip(PieDataset dataSet,Comparable section) 
	{
		String paramName = section.toString();
		String toolTip =paramName + " = "+ (dataSet.getValue(section)).intValue();

		return toolTip;
	} 
}

/*
 * Applies fixed styling to charts built elsewhere: a white background, then per-index colors for
 * pie sections or bar series. Both methods cast the chart's plot, and for bars its renderer, to 3D
 * types. They must therefore only receive 3D pie or 3D bar charts, or the cast throws.
 */
package com.adventnet.sym.adsm.common.webclient.graphs;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.renderer.category.BarRenderer3D;

public class GraphCustomization {

	public static void customizePieCharts(JFreeChart chart){
		chart.setBackgroundPaint(new Color(255, 255, 255));
	     PiePlot3D plot = (PiePlot3D)chart.getPlot();
		 plot.setOutlinePaint(Color.WHITE);
	     plot.setSectionOutlinePaint(Color.white);
	     plot.setDepthFactor(0.25);
	     plot.setStartAngle(271);
	     // Colors go by section index 0 to 9, and sections past index 9 keep the plot's default
	     // paints.
	     plot.setSectionPaint(0, new Color(0, 172, 240));
	     plot.setSectionPaint(1, new Color(255, 0, 0));
	     plot.setSectionPaint(2, new Color(147, 94, 255));
	     plot.setSectionPaint(3, new Color(127, 200, 7));
	     plot.setSectionPaint(4, new Color(251, 148, 11));
	     plot.setSectionPaint(5, new Color(208, 101, 30));
	     plot.setSectionPaint(6, new Color(218, 56, 151));
	     plot.setSectionPaint(7, new Color(51, 147, 216));
	     plot.setSectionPaint(8, new Color(0, 255, 255));
	     plot.setSectionPaint(9, new Color(0, 0, 0));
	}
	
	public static void customizeBarCharts(JFreeChart chart){
		
		chart.setBackgroundPaint(new Color(255, 255, 255));
		
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
       
        BarRenderer3D renderer = (BarRenderer3D) plot.getRenderer();
        renderer.setItemMargin(-2);
       
        // Series indexes follow report order from DataSetProducer.produceBarDataset, where each
        // report is its own series. Only indexes 0 to 9 get a set color.
        renderer.setSeriesPaint(0, new Color(51, 147, 216)); // Default Reports Color
        renderer.setSeriesPaint(1, new Color(255, 0, 0));
 	    renderer.setSeriesPaint(2, new Color(236, 207, 4));
 	    renderer.setSeriesPaint(3, new Color(82, 176, 51));
 	    renderer.setSeriesPaint(4, new Color(251, 148, 11));
 	    renderer.setSeriesPaint(5, new Color(231, 82, 31)); 
 	    renderer.setSeriesPaint(6, new Color(82, 176, 51)); 
 	    renderer.setSeriesPaint(7, new Color(51, 147, 216)); 
 	    renderer.setSeriesPaint(8, new Color(0, 255, 255)); 
 	    renderer.setSeriesPaint(9, new Color(0, 0, 0));
 	    // Hides the category labels, which for datasets from produceBarDataset are only the index
 	    // strings "1", "2" and so on.
 	    CategoryAxis domainAxis = plot.getDomainAxis();
 	    domainAxis.setVisible(false);
       }
}

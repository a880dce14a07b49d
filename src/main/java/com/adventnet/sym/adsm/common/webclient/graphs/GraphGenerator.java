/*
 * Produces charts from a JSON data model in two ways. generate renders a 3D pie, vertical bar or
 * horizontal bar chart with JFreeChart, writes it as an image into a folder under the web
 * application, and attaches ToolTipGenerator and URLGenerator for hover text and links. It returns
 * the file name, the web path, an optional HTML image map and the graph data. generateGraph
 * renders nothing and instead returns a JSON options object for a client-side chart, shaped by
 * optional flags in the model. The folder and the format are instance state read during generate,
 * so their setters must run first.
 */
package com.adventnet.sym.adsm.common.webclient.graphs;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;

import java.io.File;
import java.util.ArrayList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.ImageMapUtilities;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.json.JSONArray;
import org.json.JSONObject;

public class GraphGenerator implements ComponentGenerator
{
	/**
	 * Filesystem path of the chart folder, overwritten on each getImageLocation call.
	 */
	private String imageUrl = null;
	private String imageFormat = "png";
	/**
	 * Folder name used both on disk and in the returned web path IMAGE_SRC.
	 */
	private String tmpFolder = "charts";

	public GraphGenerator()
	{

	}

	public void setTempFolder(String tmpFolder)
	{
		this.tmpFolder = tmpFolder;
	}

	public void setImageFormat(String format)
	{
		this.imageFormat = format;
	}

	private String getImageLocation() throws Exception
	{
		// The path is relative to the process working directory, for example
		// ../webapps/adsm/charts with the default folder.
		imageUrl = new String(".."+File.separator+"webapps" +File.separator+ "adsm" +File.separator+tmpFolder); 

		File dir = new File(imageUrl);

		try {
			if (!dir.exists()) {
				// mkdir creates only the last level, so the parent directories must already exist.
				boolean check = dir.mkdir();
				if(!check){
					throw new Exception("Folder Cannot Created:\n Possible Errors:1. User not having permission to create folder.\n 2. No space to create new folder. ");
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}

		return imageUrl;
	}

	/**
	 * Needs GRAPH_MODEL with GRAPH_TYPE, the three ENABLE_ flags, GRAPH_TITLE, GRAPH_NAME,
	 * DOMAIN_NAME, DURATION, WIDTH and HEIGHT, plus GRAPH_DATA in the data model.
	 */
	@Override
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception
	{
		
		JSONObject imageDetails = new JSONObject();
		JFreeChart chart = null;
		PieSectionLabelGenerator labelGenrator = null;

	

		DataSetProducer dataSetProducer = new DataSetProducer();

		try {

			JSONObject graphModel = dataModel.getJSONObject("GRAPH_MODEL");
			String graphType = graphModel.getString("GRAPH_TYPE");
			String imageLocation = this.getImageLocation();

			// parseBoolean yields true only for the text "true" in any case, so any other value
			// means false, while a missing key throws from get.
			boolean enableToolTip = Boolean.parseBoolean(graphModel.get("ENABLE_TOOLTIP").toString());;
			boolean enableUrl = Boolean.parseBoolean(graphModel.get("ENABLE_URL").toString());;
			boolean enableLabel = Boolean.parseBoolean(graphModel.get("ENABLE_LABEL").toString());;

			if(graphType.equals("Pie")){
				// Builds the pie dataset from the data model.
				PieDataset ds = dataSetProducer.producePieDataset(dataModel);
	
				chart = ChartFactory.createPieChart3D(graphModel.getString("GRAPH_TITLE"), // Title 
												ds,                 // Dataset 
												false,              // Show legend 
												enableToolTip,              // Generate tooltips 
												enableUrl              // Show URLs 
											);

				GraphCustomization.customizePieCharts(chart);

				PiePlot3D piePlot3D = (PiePlot3D) chart.getPlot();

				// A null generator removes the section labels from the pie.
				labelGenrator = enableLabel ? new StandardPieSectionLabelGenerator () : null;

				piePlot3D.setLabelGenerator(labelGenrator);
				// Tooltip and URL generators are attached whatever the ENABLE_ flags say.
				piePlot3D.setToolTipGenerator(new ToolTipGenerator());
				piePlot3D.setURLGenerator(new URLGenerator(dataModel));

			} else if (graphType.equals("Bar")) {

				CategoryDataset ds = dataSetProducer.produceBarDataset(dataModel);

				chart = ChartFactory.createBarChart3D(graphModel.getString("GRAPH_TITLE"),        // Title 
													graphModel.getString("X_AXIS_LABEL"), // X-Axis Label
													graphModel.getString("Y_AXIS_LABEL"), // Y-Axis Label
													ds,        // Dataset
													PlotOrientation.VERTICAL,  // Orientation 
													false,                     // Show legend 
													enableToolTip,                     // Generate tooltips 
													enableUrl                     // Show URLs 
												);

				GraphCustomization.customizeBarCharts(chart);

				CategoryPlot plot = (CategoryPlot)chart.getCategoryPlot();
				NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
				// Integer tick units keep the vertical value axis from showing fractional steps;
				// the horizontal branch does not set this.
				rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

				BarRenderer3D renderer = (BarRenderer3D) plot.getRenderer();
				renderer.setToolTipGenerator(new ToolTipGenerator());
				renderer.setItemURLGenerator(new URLGenerator(dataModel));

			} else if (graphType.equals("HorizontalBar")){

				CategoryDataset ds = dataSetProducer.produceBarDataset(dataModel);

				chart = ChartFactory.createBarChart3D(graphModel.getString("GRAPH_TITLE"),        // Title 
													graphModel.getString("X_AXIS_LABEL"), // X-Axis Label
													graphModel.getString("Y_AXIS_LABEL"), // Y-Axis Label
													ds,        // Dataset
													PlotOrientation.HORIZONTAL,  // Orientation 
													false,                     // Show legend 
													enableToolTip,                     // Generate tooltips 
													enableUrl                     // Show URLs 
												);

				GraphCustomization.customizeBarCharts(chart);

				CategoryPlot plot = (CategoryPlot)chart.getCategoryPlot();
				BarRenderer3D renderer = (BarRenderer3D) plot.getRenderer();
				renderer.setToolTipGenerator(new ToolTipGenerator());
				renderer.setItemURLGenerator(new URLGenerator(dataModel));
			}


			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
			// For example GRAPH_NAME "Logons", type Pie, DOMAIN_NAME "corp", DURATION 7 and format
			// png give "Logons_Pie_corp_7.png", so the same inputs overwrite the same file.
			String chartName = graphModel.getString("GRAPH_NAME")+"_"+graphType+"_"+graphModel.getString("DOMAIN_NAME")+"_"+graphModel.get("DURATION").toString()+"."+imageFormat;			
			File imageFile = new File ( imageLocation +File.separator + chartName);
			// Canonical paths are compared so that a chart name containing separators or ".." that
			// resolves outside the image folder is rejected.
			if (!imageFile.getCanonicalFile().toPath().startsWith(new File(imageLocation).getCanonicalFile().toPath())) {
				throw new Exception("Invalid chart name: " + chartName);
			}
			// When an existing file's canonical name differs from the requested one only by letter
			// case, it is deleted first so the new image takes the requested spelling.
			if (imageFile != null && imageFile.exists() && (!imageFile.getCanonicalPath().endsWith(imageFile.getName()))){
				System.out.println("Deleting file if it already exist with same name(with some letters in upper or lower case)");
				imageFile.delete();
			}

			int width = graphModel.getInt("WIDTH");
			int height =  graphModel.getInt("HEIGHT");

			// JPEG is written for "jpg" or "jpeg" and PNG for "png", in any case; any other format
			// value writes no image.
			if ( imageFormat.equalsIgnoreCase("jpg") || imageFormat.equalsIgnoreCase("jpeg")){
				ChartUtilities.saveChartAsJPEG ( imageFile, chart, width, height, info );
			} else if ( imageFormat.equalsIgnoreCase("png")){
				ChartUtilities.saveChartAsPNG ( imageFile, chart, width, height, info );
			}

			// The image map uses the chart name as its map name and reads the entities that the
			// save call collected into info, so it must come after saving.
			if(enableToolTip){
				String imageMap = ImageMapUtilities.getImageMap(chartName, info);
				imageDetails.put("IMAGE_TOOLTIP", imageMap);
			}

			imageDetails.put("IMAGE_NAME", chartName);
			// Web path with a forward slash, unlike the filesystem path built with File.separator.
			imageDetails.put("IMAGE_SRC", tmpFolder+"/"+chartName);
			imageDetails.put("LEGEND_ITEM", (dataModel.getJSONObject("GRAPH_DATA")));

		} catch (Exception e) {
			e.printStackTrace();
			// The failure is printed and then rethrown wrapped, so callers still see it.
			throw new Exception(e);
		}

		return imageDetails;
	}

	/**
	 * Returns chart options only; the rb argument is not read here.
	 */
	public JSONObject generateGraph(JSONObject dataModel,ADSResourceBundle... rb) throws Exception{

		JSONObject graphOptions = new JSONObject();
		JSONObject chart = new JSONObject();

		if(dataModel.has("gtype")){
			chart.put("type",dataModel.get("gtype"));
		}
		// Height 270 applies unless fullScreen is present; graphChartForRisk then overrides it
		// with 188.
		if(!dataModel.has("fullScreen")) {
			chart.put("height",270);
		}
		if(dataModel.has("graphChartForRisk")) {
			chart.put("height",188);
			// Forces a line chart, replacing any type taken from gtype.
			chart.put("type","line");

			JSONObject plotOptions = new JSONObject();
			JSONObject plotOptionsSeries = new JSONObject();
			JSONObject fillColor = new JSONObject();
			JSONObject linearGradient = new JSONObject();
			JSONObject stops = new JSONObject();
			JSONObject marker = new JSONObject();
			ArrayList colors = new ArrayList();
			colors.add(0L);
			colors.add(0L);
			colors.add(0L);
			colors.add(300L);

			fillColor.put("linearGradient",new JSONArray(colors));
            JSONArray stopsArray = new JSONArray();
            JSONArray stop1 = new JSONArray();
            // The gradient fades from translucent blue at the top to fully transparent by position
            // 0.75 and stays transparent to the end.
            stop1.put(0);
            stop1.put("rgba(20, 100, 227, 0.2)");
            stopsArray.put(stop1);
            JSONArray stop2 = new JSONArray();
            stop2.put(0.75);
            stop2.put("rgba(0, 0, 0, 0)");
            stopsArray.put(stop2);
            JSONArray stop3 = new JSONArray();
            stop3.put(1);
            stop3.put("rgba(0, 0, 0, 0)");
            stopsArray.put(stop3);
			fillColor.put("stops",stopsArray);

			marker.put("enabled",true);
			plotOptionsSeries.put("marker",marker);
			plotOptionsSeries.put("fillColor",fillColor);
			plotOptions.put("series",plotOptionsSeries);
			graphOptions.put("plotOptions",plotOptions);

			JSONArray chartSeriesArray = new JSONArray();
			JSONObject chartSeries = new JSONObject();
			chartSeries.put("type","area");
			// Requires graph_title and data in the model; the single series is drawn as an area.
			chartSeries.put("name",dataModel.getString("graph_title"));
			chartSeries.put("data", dataModel.getJSONArray("data"));
			chartSeriesArray.put(chartSeries);

			graphOptions.put("series",chartSeriesArray);
		}

		graphOptions.put("chart",chart);
		// The datetime axis and x zooming apply only when isDateTime is present and true.
		if(dataModel.has("isDateTime") && dataModel.getBoolean("isDateTime")){
			JSONObject xAxis = new JSONObject();
			xAxis.put("type","datetime");
			graphOptions.put("xAxis",xAxis);
			chart.put("zoomType","x");
		}
		JSONObject exporting = new JSONObject();
		exporting.put("enabled",false);
		graphOptions.put("exporting",exporting);
		JSONObject title = new JSONObject();
		title.put("text","");
		graphOptions.put("title", title);
		JSONObject yAxis = new JSONObject();
		JSONObject titl = new JSONObject();
		if(dataModel.has("axis_title")){
			// With a null default, optString leaves the title text empty of a string value when
			// axis_title is null.
			titl.put("text",dataModel.optString("axis_title",null));
		}
		else{
			titl.put("text","");
		}
		titl.put("align","middle");
		yAxis.put("title",titl);
		if(dataModel.has("graphChartForRisk")) {
			// Risk charts cap the y axis at 100.
			yAxis.put("max",100);
		}
		graphOptions.put("yAxis",yAxis);
		if(!dataModel.has("fullScreen")){
			JSONObject legend = new JSONObject();
			legend.put("maxHeight",40);
			// org.json accepts single-quoted JSON text, so this parses into a fontSize entry.
			legend.put("itemStyle", new JSONObject("{'fontSize':'11px'}"));
			graphOptions.put("legend",legend);
		}
		JSONObject credits  = new JSONObject();
		credits.put("enabled",false);
		graphOptions.put("credits",credits);

		JSONObject data = new JSONObject();
		// repData is passed through unchanged as column data for the chart to read.
		if(dataModel.has("repData")){
			JSONArray columns = dataModel.getJSONArray("repData");
			data.put("columns",columns);
			graphOptions.put("data",data);
		}

		JSONObject tooltip = new JSONObject();
		tooltip.put("useHTML",true);
		// The header shows the point key on one line, cut with an ellipsis beyond 35em.
		tooltip.put("headerFormat", "<span style=\"display:inline-block;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;max-width:35em;font-size: 10px\">{point.key}</span><br>");
		graphOptions.put("tooltip",tooltip);
		return graphOptions;
	}
}

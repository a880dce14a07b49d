package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The gauge chart options built for the system diagnostics page. */
class GaugeGraphGeneratorTest {

	@Test
	void customTickPositionsReachTheYAxis() throws Exception {
		JSONArray ticks = new JSONArray().put(0).put(50).put(100);
		JSONArray colors = new JSONArray().put("#000000").put("#111111");
		// The tick array passed in must come out unchanged and in order as yAxis.tickPositions.
		GaugeGraphGenerator gauge = new GaugeGraphGenerator(40, 2, 50, ticks, colors);
		assertEquals("[0,50,100]", gauge.getJSONData().getJSONObject("yAxis").getJSONArray("tickPositions").toString());
	}

	@Test
	void gaugeTooltipIsSet() throws Exception {
		GaugeGraphGenerator gauge = new GaugeGraphGenerator(40);
		// The tooltip must land under plotOptions.gauge.tooltip, where the assertion reads it.
		gauge.setGaugeTooltip(new JSONObject().put("valueSuffix", " MB"));
		assertEquals(" MB", gauge.getJSONData().getJSONObject("plotOptions").getJSONObject("gauge").getJSONObject("tooltip").getString("valueSuffix"));
	}
}

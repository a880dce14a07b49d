package com.adventnet.sym.adsm.common.server.reports.charts;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.Properties;

import org.json.JSONObject;

/**
 * A chart whose configuration is built for the High Charts API: first customized, then filled
 * with data, then read out.
 */
public interface ADMPCharts {

    public void customizeChart(Properties prop, AdventNetResourceBundle rb);

    public void fillChartData(Properties prop, AdventNetResourceBundle rb);

    /**
     * This holds only what the two earlier calls put in, so call it last.
     */
    public JSONObject getChartConfig();
}

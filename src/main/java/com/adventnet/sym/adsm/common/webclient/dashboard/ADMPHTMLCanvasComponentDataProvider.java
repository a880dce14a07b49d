/*
 * Builds the data model for a dashboard container that pairs stored HTML with a risk report score
 * chart, then shapes it for the client. getDataModel works out the domain and fetches the chart
 * config. It then reads the container's ADMPHTMLComponent row, fills its {{key}} placeholders from
 * the request's resource bundle and adds an analyse-now link to the risk report. generate reads
 * the IS_EMBER flag that getDataModel stored. The isDataAvailable field is the only state shared
 * between the calls, so it reports true only after getDataModel has completed on this instance.
 */
package com.adventnet.sym.adsm.common.webclient.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADMPHTMLCanvasComponentDataProvider implements ComponentDataProvider, ComponentGenerator {

    /**
     * Set only at the end of a successful getDataModel whose row has non-null HTML, and stays
     * false if any step throws.
     */
    private boolean isDataAvailable = false;

    @Override
    public boolean isDataAvailable() {
        return isDataAvailable;
    }

    /**
     * Any exception is caught and printed, and the model is returned as far as it got; it is empty
     * when the failure comes before DATA is put, because DATA is added last.
     */
    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        JSONObject dataModel = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long containerId = params.getLong("containerId");
            Long loginId = params.getLong("loginId");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // A missing or empty domainName falls back to the domain authorized for the session's
            // ADMP_AUTH_OBJECT.
            String domainName = params.has("domainName") ? params.getString("domainName") : null;
            if (domainName == null || domainName.equalsIgnoreCase("")) {
                ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                domainName = ClientAuthorizationUtil.getAuthorizedDomain(authObject, 1L);
            }
            // The chart config is fetched before the HTML row, so a failure here abandons the
            // whole model.
            JSONObject canvasConfig = RiskReportUtil.getRiskReportScoreChartConfig(loginId, domainName, FcLayoutConstants.ACTIVE_DIRECTORY_APPID, rb);

            Criteria c = new Criteria(Column.getColumn("ADMPHTMLComponent", "CONTAINER_ID"), containerId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADMPHTMLComponent", c);
            Row htmlRow = dO.getFirstRow("ADMPHTMLComponent");
            JSONObject data = new JSONObject();
            String htmlText = (String) htmlRow.get("DATA");
            if (htmlText != null) {
                // Replace each {{key}} placeholder with its localized text
                while (htmlText.indexOf("{{") >= 0 && htmlText.indexOf("{{") < htmlText.indexOf("}}")) {
                    int sI = htmlText.indexOf("{{"), eI = htmlText.indexOf("}}");
                    String key = htmlText.substring(sI + 2, eI);
                    htmlText = htmlText.replace("{{" + key + "}}", rb.getString(key));
                }
                // The domain is URL-encoded for the query string, and a null domain is
                // concatenated as the text null.
                String domainParam = domainName != null ? URLEncoder.encode(domainName, "UTF-8") : null;
                String analyseNowText = "<div class='text-center admp-pt-20 admp-pb-10'><a href='#/reports/riskreport?domainName=" + domainParam + "&isFromHomeDashboard=true&isFromReportHome=false' class='admp-text-center lato admp-fs-12'>" + rb.getString("admp.risk.reports.analyse_now") + "</a></div>";
                data.put("HTML", htmlText);
                data.put("domainName", domainName);
                data.put("analyseNowText", analyseNowText);
                data.put("IS_FIXED", (Boolean) htmlRow.get("IS_FIXED"));
                data.put("CANVAS_CONFIG", canvasConfig);
                dataModel.put("DATA", data);
                dataModel.put("IS_EMBER", params.optBoolean("IS_EMBER", false));
                isDataAvailable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataModel;
    }

    @Override
    public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception {
        JSONObject componentDetails = null;
        // The IS_EMBER flag from getDataModel picks the shape. True wraps DATA in a descriptor for
        // risk-assessment-chart-canvas-component, while false strips the flag and returns the same
        // model object.
        if (dataModel.optBoolean("IS_EMBER", false)) {
            componentDetails = new JSONObject();
            componentDetails.put("NAME", "risk-assessment-chart-canvas-component");
            componentDetails.put("CONTAINER_CLASS", "fwp-null");
            componentDetails.put("responseType", "JSON");
            componentDetails.put("DATA", dataModel.get("DATA"));
        } else {
            dataModel.remove("IS_EMBER");
            componentDetails = dataModel;
        }
        return componentDetails;
    }

}

/*
 * Loads the stored HTML for a dashboard container and localizes it for display. getDataModel reads
 * the container's ADMPHTMLComponent row, swaps each {{key}} placeholder for the resource bundle's
 * text and records the IS_EMBER flag. generate then uses that flag to either wrap the data for
 * html-component or return the model without the flag. isDataAvailable reports true only after
 * getDataModel has produced HTML on this instance.
 */
package com.adventnet.sym.adsm.common.webclient.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADMPHTMLComponentDataProvider implements ComponentDataProvider, ComponentGenerator {

    /**
     * Remains false when the row's DATA is null or when any step throws.
     */
    private boolean isDataAvailable = false;

    @Override
    public boolean isDataAvailable() {
        return isDataAvailable;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        JSONObject dataModel = new JSONObject();
        try {
            Long containerId = params.getLong("containerId");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Criteria c = new Criteria(Column.getColumn("ADMPHTMLComponent", "CONTAINER_ID"), containerId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADMPHTMLComponent", c);
            Row htmlRow = dO.getFirstRow("ADMPHTMLComponent");
            JSONObject data = new JSONObject();
            String htmlText = (String) htmlRow.get("DATA");
            if (htmlText != null) {
                // Replace each {{key}} placeholder with its localized text
                while (htmlText.indexOf("{{") != -1 && htmlText.indexOf("{{") < htmlText.indexOf("}}")) {
                    int sI = htmlText.indexOf("{{"), eI = htmlText.indexOf("}}");
                    String key = htmlText.substring(sI + 2, eI);
                    htmlText = htmlText.replace("{{" + key + "}}", rb.getString(key));
                }
                data.put("HTML", htmlText);
                data.put("IS_FIXED", (Boolean) htmlRow.get("IS_FIXED"));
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
        if (dataModel.optBoolean("IS_EMBER", false)) {
            componentDetails = new JSONObject();
            componentDetails.put("NAME", "html-component");
            componentDetails.put("CONTAINER_CLASS", "fwp-null");
            componentDetails.put("responseType", "JSON");
            componentDetails.put("DATA", dataModel.get("DATA"));
        } else {
            // Removing the flag leaves only DATA, and the caller's own model object is returned.
            dataModel.remove("IS_EMBER");
            componentDetails = dataModel;
        }
        return componentDetails;
    }

}

/*
 * Builds the data model for a compliance report-group component. getDataModel reads the request
 * parameters and settles the user's time zone and the product id. It then adds group, session and
 * report-list fields to the parameter object and asks ComplianceHandler for the overview, caching
 * the result in dataReceived. isDataAvailable only checks that cached field, so it means something
 * only after getDataModel has run on the same instance. Handler failures become a small JSON
 * status object instead of an exception.
 */
package com.calvodex.ads.fw.common.compliance.reporter.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonComplianceDataProvider implements ComponentDataProvider {

    /**
     * Holds the last model built on this instance; early null returns leave it unchanged.
     */
    JSONObject dataReceived;
    private static final Logger LOGGER = Logger.getLogger(CommonComplianceDataProvider.class.getName());

    @Override
    public boolean isDataAvailable() {
        // True only for a non-null object with at least one key, so an empty handler result counts
        // as no data.
        if (dataReceived != null && dataReceived.length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest httpServletRequest, JSONObject parameter) {
        try {
            if (parameter == null || parameter.length() <= 0) {
                return null;
            }
            // Without a componentId key nothing is computed, and the previously cached
            // dataReceived is returned as it is (null on a fresh instance).
            if (parameter.has("componentId")) {

                // The requested TIME_ZONE string is the fallback; TimeZone.getTimeZone gives GMT
                // for an id it does not recognise.
                TimeZone timeZone = TimeZone.getTimeZone(parameter.get("TIME_ZONE").toString());
                JSONObject userPersonalizeDetails = PersonalizeUtil.getDateTimeFormat(Long.valueOf(parameter.getLong("userId")), httpServletRequest, parameter.get("TIME_ZONE").toString());

                try {
                    // Prefers the user's personalised zone; if TIME_ZONE_VALUE is missing, the
                    // JSONException is logged and the fallback stays.
                    timeZone = (TimeZone)userPersonalizeDetails.get("TIME_ZONE_VALUE");
                    
                } catch (JSONException e) {
                      LOGGER.log(Level.SEVERE,"Exception in getting timezone",e);
                }

                Long componentId = parameter.getLong("COMP_ID");
                // 0 marks an absent product id and triggers the lookup below.
                Long productID = parameter.optLong("PRODUCT_ID", 0L);
                
                // No product given: resolve it from the report group of this component
                if (productID == 0L) {
                    Criteria criteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
                    productID = (Long) ComplianceUtils.getProductId(criteria, false).get(0);
                   
                }
                // Null or 0 here means no product could be found, so no model is built.
                if (productID != null && productID != 0L) {

                    // Writes into the caller's own parameter object, and TIME_ZONE now holds the
                    // resolved zone id rather than the requested one.
                    parameter.put("PRODUCT_ID", productID);
                    parameter.put("GROUP_ID",componentId);
                    parameter.put("COMPONENT_ID", componentId);
                    parameter.put("IS_GRAPH_FORMAT_REQUIRED", true);
                    parameter.put("TIME_ZONE",timeZone.getID());
                    // getSession() creates a session if the request has none.
                    parameter.put("UNIQUE_ID",httpServletRequest.getSession().getId());
                    Criteria selectCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
                    JSONArray reportListJSONArray = ComplianceUtils.getReportList(selectCriteria, I18NUtil.getLocale(httpServletRequest));


                    // A component with no reports yields null rather than an empty model.
                    if (reportListJSONArray != null && reportListJSONArray.length() > 0) {
                        parameter.put("REPORT_LIST", reportListJSONArray);
                    } else {
                        return null;
                    }
                    try {

                        dataReceived = ComplianceHandler.getReportGroupOverviewData(parameter.getLong("userId"), parameter, I18NUtil.getLocale(httpServletRequest));
                        

                    } catch (BaseStatusCode bse) {
                        // The error payload is cached like a real model, so isDataAvailable then
                        // returns true.
                        dataReceived = new JSONObject();
                        dataReceived.put("responseType", "JSON");
                        dataReceived.put("status", bse.getDisplayText());
                    } catch (Exception ex) {
                       
                        dataReceived = new JSONObject();
                        dataReceived.put("responseType", "JSON");
                        dataReceived.put("status", ex.getMessage());
                    }
                } else {
                    return null;
                }
            }
            return dataReceived;

        } catch (Exception e) {
        	  // Other failures, such as a missing userId, COMP_ID or TIME_ZONE key, are logged and
        	  // give null.
        	  LOGGER.log(Level.SEVERE,"Exception in getting dataModel",e);
            return null;
        }
    }

}

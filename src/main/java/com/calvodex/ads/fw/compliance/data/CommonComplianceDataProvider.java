/*
 * Builds the report-group overview data for a compliance component, returning null when the
 * parameters are empty or no product or report list can be resolved. getDataModel adds the
 * product, group, time zone and report list to the caller's parameter object, asks
 * ComplianceHandler for the data and stores it in dataReceived, which isDataAvailable then checks.
 */
package com.calvodex.ads.fw.compliance.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.compliance.handler.ComplianceHandler;
import com.calvodex.ads.fw.compliance.util.ComplianceUtils;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonComplianceDataProvider implements ComponentDataProvider
{
	/**
	 * Holds the last result stored by getDataModel; early null returns leave it unchanged.
	 */
	JSONObject dataReceived;

	public boolean isDataAvailable()
	{
		if (dataReceived != null && dataReceived.length() > 0)
		{
			return true;
		}
		return false;
	}

	public JSONObject getDataModel(HttpServletRequest httpServletRequest, JSONObject parameter)
	{
		try
		{
			if (parameter == null || parameter.length() <= 0)
			{
				return null;
			}
			if(parameter.has("componentId"))
			{
				// Stays as the server default zone if the personalization details have no
				// TIME_ZONE_VALUE.
				TimeZone timeZone=TimeZone.getDefault();
				JSONObject userPersonalizeDetails=PersonalizeUtil.getDateTimeFormat(parameter.getLong("userId"),httpServletRequest);
				try {
					timeZone=(TimeZone)userPersonalizeDetails.get("TIME_ZONE_VALUE");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Long componentId=parameter.getLong("componentId");
				// optLong yields 0 when PRODUCT_ID is absent, which triggers the lookup by
				// component id, taking the first product returned.
				Long productID = parameter.optLong("PRODUCT_ID", 0);
				if (productID == 0)
				{
					Criteria criteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, 0);
					productID = (Long) ComplianceUtils.getProductId(criteria, false).get(0);
				}
				if(productID==null || productID==0)
				{
					return null;
				}
				parameter.put("PRODUCT_ID",productID);
				// The component id doubles as the group id.
				parameter.put("GROUP_ID",componentId);
				parameter.put("COMPONENT_ID",componentId);
				parameter.put("IS_GRAPH_FORMAT_REQUIRED", true);
				parameter.put("Timezone", timeZone.getID());
				JSONArray reportList = ComplianceUtils.getReportList(new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, 0),
						I18NUtil.getLocale(httpServletRequest));
				if (reportList == null || reportList.length() <= 0)
				{
					return null;
				}
				parameter.put("REPORT_LIST", reportList);
				try
				{
					dataReceived = ComplianceHandler.getReportGroupOverviewData(parameter.getLong("userId"), parameter, I18NUtil.getLocale(httpServletRequest));
				}
				catch (BaseStatusCode bse)
				{
					// Handler failures become a status object, so isDataAvailable still returns
					// true.
					dataReceived = new JSONObject();
					dataReceived.put("responseType", "JSON");
					dataReceived.put("status", bse.getDisplayText());
				}
				catch (Exception ex)
				{
					dataReceived = new JSONObject();
					dataReceived.put("responseType", "JSON");
					dataReceived.put("status", ex.getMessage());
				}
			}
			// Without componentId this returns whatever an earlier call stored, or null on a fresh
			// instance.
			return dataReceived;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}

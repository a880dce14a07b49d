/*
 * Serves license-promotion actions through one lazily created, double-check-locked instance.
 * setStatus records the user's reaction to a promotion in the stored ADSLicPromotionParams row: a
 * reject type of "0" postpones the reminder, and any other value switches the promotion off.
 * getLicensePromotionDetails and applyComplementaryLicForUnAppliedComponents delegate to
 * LicensePromotionHandler and write JSON to the response. Every method returns null and logs
 * exceptions at INFO.
 */
package com.calvodex.ads.fw.license.promotion;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LicensePromotionAPI
{
	private static Logger out = Logger.getLogger("ADSLayoutLogger");
	private static volatile LicensePromotionAPI instance = null;

	// Private constructor suppresses  
	// default public constructor 
	private LicensePromotionAPI() {}

	public static LicensePromotionAPI getInstance() 
	{
		if (instance == null)
		{
			// To make thread safe 
			synchronized (LicensePromotionAPI.class) 
			{ 
				// check again as multiple threads 
				// can reach above step 
				if (instance == null) 
				{
					instance = new LicensePromotionAPI();
				}
			}
		}
		return instance;
	}
	
	public String setStatus(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// The "params" request parameter must hold JSON object text; if it is missing or
			// malformed, the constructor throws and the stored row is left unchanged.
			JSONObject params = new JSONObject(request.getParameter("params"));
			// A null Criteria fetches the whole table; getRow below takes its first row, so only
			// one row is ever changed.
			DataObject dO = CommonUtil.getPersistence().get("ADSLicPromotionParams", (Criteria)null);
			if(!dO.isEmpty())
			{
				Row r = dO.getRow("ADSLicPromotionParams");
				String status = params.optString("REJECT_TYPE", null);
				// Any reject type other than "0" disables both the promotion and its reminder,
				// while "0" keeps the promotion enabled and only reschedules the reminder.
				if(!status.equals("0"))
				{
					r.set("REMINDER_STATUS", false);
					r.set("IS_ENABLED", false);
				}
				else
				{
					DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
					Date date = new Date();
					// REMINDER_DAYS is read as a Long; for example 7 days converts to 604,800,000
					// ms, so the stored REMINDER_DATE is today plus 7, written as yyyy-MM-dd in
					// the default time zone.
					Long skipDateFrequency = (Long) (r.get("REMINDER_DAYS"));
					Long setDate = date.getTime() + TimeUnit.MILLISECONDS.convert(skipDateFrequency, TimeUnit.DAYS);
					r.set("REMINDER_DATE",dateFormat.format(new Date(setDate)));
					r.set("REMINDER_STATUS", false);
				}
				// updateRow marks the row as changed in the DataObject, and the update call then
				// writes it to persistence; both steps are needed.
				dO.updateRow(r);
				CommonUtil.getPersistence().update(dO);
			}
		}
		catch(Exception e)
		{
			// This method writes no response text in any case, so the client gets no feedback on
			// success or failure.
			out.log(Level.INFO, " ", e);
		}
		return null;
	}

	public String getLicensePromotionDetails(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// parseBoolean returns false for a missing parameter or for any value other than
			// "true", ignoring case.
			boolean isParentApp = Boolean.parseBoolean(request.getParameter("IS_PARENT_APP"));
			JSONObject promotionDetails = new JSONObject();
			promotionDetails.put("PROMOTION_COMPONENTS",LicensePromotionHandler.getComplementaryComponents(isParentApp));
			CommonUtil.setResponseText(response, promotionDetails.toString());
		} 
		catch (Exception e)
		{
			out.log(Level.INFO, "", e);
		}
		return null;
	}
	
	public String applyComplementaryLicForUnAppliedComponents(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject status = new JSONObject();
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			// Applies the licenses first, then formats the outcome with the request's locale
			// bundle; the presence of SUCCESS_COMPONENTS and FAILED_COMPONENTS decides which
			// message is sent.
			JSONObject appliedComponentList = LicensePromotionHandler.applyComplementaryLicForUnAppliedComponents();
			JSONObject licenseStatus = LicensePromotionHandler.formatComplementaryLicStatus(appliedComponentList, rb);
			// Both keys present gives a partial result (wSTATUS) with both lists, successes alone
			// give sSTATUS, and no successes give eSTATUS plus any failed list.
			if(licenseStatus.has("SUCCESS_COMPONENTS"))
			{
				if(licenseStatus.has("FAILED_COMPONENTS"))
				{
					status.put("wSTATUS", rb.getString("ads.header.tab_component.license.complementary.partially_applied_complementary_lic"));
					status.put("LICENSE_NOT_APPLIED", licenseStatus.getJSONArray("FAILED_COMPONENTS"));
					status.put("SUCCESS_COMPONENTS", licenseStatus.getJSONArray("SUCCESS_COMPONENTS"));
				} 
				else 
				{
					status.put("sSTATUS",rb.getString("ads.header.tab_component.license.complementary.successfully_applied_complementary_lic"));
				}
			} 
			else 
			{
				status.put("eSTATUS",rb.getString("ads.header.tab_component.license.complementary.failed_to_apply_complementary_lic"));
				if(licenseStatus.has("FAILED_COMPONENTS")) {
					status.put("LICENSE_NOT_APPLIED", licenseStatus.getJSONArray("FAILED_COMPONENTS"));
				}
			}
			CommonUtil.setResponseText(response, status.toString());
		}
		catch(Exception e)
		{
			// Because the status is written only inside the try block, an exception leaves the
			// response without text from this method.
			out.log(Level.INFO, " ", e);
		}
		return null;
	}
}

/*
 * Exposes servlet-style handlers for the license promotion feature, reached through the singleton
 * from getInstance. setStatus records a user's response to the promotion reminder in the single
 * ADSLicPromotionParams row. getLicensePromotionDetails and
 * applyComplementaryLicForUnAppliedComponents pass work to LicensePromotionHandler and write JSON
 * into the response. Each handler returns null, logs any exception at INFO, and writes nothing
 * when it fails.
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
    private static Logger out=Logger.getLogger("ADSLayoutLogger");
    /**
     * The field is volatile so that a thread passing the first unsynchronized null check in
     * getInstance sees a fully constructed object.
     */
    private static volatile LicensePromotionAPI instance = null;
    
    private LicensePromotionAPI()
    {}

    public static LicensePromotionAPI getInstance()
    {
        if(instance == null)
        {
            synchronized(LicensePromotionAPI.class)
            {
                if(instance == null)
                {
                    instance = new LicensePromotionAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the JSON in the "params" request parameter and updates only the first
     * ADSLicPromotionParams row. A REJECT_TYPE of "0" postpones the reminder. Any other value
     * turns both the reminder and the promotion off. Nothing is written when the table is empty.
     */
    public String setStatus(HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
            JSONObject params = new JSONObject(request.getParameter("params"));
            DataObject dO = CommonUtil.getPersistence().get("ADSLicPromotionParams", (Criteria)null);
            if(!dO.isEmpty())
            {
                Row r = dO.getRow("ADSLicPromotionParams");
                String status = params.optString("REJECT_TYPE",null);
                if(status.equals("0"))
                {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date();
                    Long skipDateFrequency = (Long) r.get("REMINDER_DAYS");
                    // The new reminder date is now plus REMINDER_DAYS days in milliseconds. For
                    // example, 7 days adds 7 × 86,400,000 = 604,800,000 ms, and only the
                    // yyyy-MM-dd part is stored.
                    Long setDate = date.getTime() + TimeUnit.MILLISECONDS.convert(skipDateFrequency, TimeUnit.DAYS);
                    r.set("REMINDER_DATE",dateFormat.format(new Date(setDate)));
                    r.set("REMINDER_STATUS",false);
                }
                else
                {
                    r.set("REMINDER_STATUS",false);
                    r.set("IS_ENABLED",false);
                }
                // The row change must be registered on the DataObject before update, or
                // persistence has nothing to write.
                dO.updateRow(r);
                CommonUtil.getPersistence().update(dO);
            }
        }
        catch(Exception e)
        {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }
    
    /**
     * IS_PARENT_APP parses as true only for the text "true" in any case. A missing parameter gives
     * false.
     */
    public String getLicensePromotionDetails(HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
            boolean isParentApp = Boolean.parseBoolean(request.getParameter("IS_PARENT_APP"));
            JSONObject promotionDetails = new JSONObject();
            promotionDetails.put("PROMOTION_COMPONENTS",LicensePromotionHandler.getComplementaryComponents(isParentApp));
            CommonUtil.setResponseText(response,promotionDetails.toString());
        }
        catch(Exception e)
        {
            out.log(Level.INFO,"",e);
        }
        return null;
    }
    
    /**
     * Applies complementary licenses and reports one of three outcomes in the response. If some
     * components succeed and some fail, the partial message goes under wSTATUS with both lists. If
     * all succeed, the success message goes under sSTATUS. If none succeed, the failure message
     * goes under eSTATUS.
     */
    public String applyComplementaryLicForUnAppliedComponents(HttpServletRequest request,HttpServletResponse response)
    {
        JSONObject status = new JSONObject();
        try
        {
            // The resource bundle is picked from the request so that the status messages match the
            // caller's locale.
            final ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject appliedComponentList = LicensePromotionHandler.applyComplementaryLicForUnAppliedComponents();
            JSONObject licenseStatus = LicensePromotionHandler.formatComplementaryLicStatus(appliedComponentList,rb);
            if(licenseStatus.has("SUCCESS_COMPONENTS"))
            {
               if(licenseStatus.has("FAILED_COMPONENTS"))
               {
                   status.put("wSTATUS",rb.getString("ads.header.tab_component.license.complementary.partially_applied_complementary_lic"));
                   status.put("LICENSE_NOT_APPLIED",licenseStatus.getJSONArray("FAILED_COMPONENTS"));
                   status.put("SUCCESS_COMPONENTS",licenseStatus.getJSONArray("SUCCESS_COMPONENTS"));
               }
               else
               {
                   status.put("sSTATUS",rb.getString("ads.header.tab_component.license.complementary.successfully_applied_complementary_lic"));
               }
            }
            else
            {
               status.put("eSTATUS",rb.getString("ads.header.tab_component.license.complementary.failed_to_apply_complementary_lic"));
               // Even when nothing was applied, the failed list is sent only when the formatter
               // produced one.
               if(licenseStatus.has("FAILED_COMPONENTS"))
               {
                  status.put("LICENSE_NOT_APPLIED",licenseStatus.getJSONArray("FAILED_COMPONENTS"));
               }
            }
            CommonUtil.setResponseText(response,status.toString());
        }
        catch(Exception e)
        {
           out.log(Level.INFO, " ", e);   
        }
        return null;
    }
}

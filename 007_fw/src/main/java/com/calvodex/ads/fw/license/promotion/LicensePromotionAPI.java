/*
 * Handles the license promotion requests: listing the complementary components to promote,
 * recording the user's answer to the promotion reminder in the ADSLicPromotionParams table, and
 * applying complementary licenses to components that have none. Each method reads request
 * parameters and delegates to LicensePromotionHandler or to persistence. The listing and applying
 * methods write a JSON string as the response text, while setStatus writes none. Every method
 * returns null and logs failures at INFO, so an error leaves the response unwritten.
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
    /**
     * The field is volatile so the double-checked locking in getInstance hands other threads a
     * fully built instance. The second null check inside the lock stops two racing threads from
     * each creating one.
     */
    private volatile static LicensePromotionAPI instance = null;

    private LicensePromotionAPI() {}

    public static LicensePromotionAPI getInstance()
    {
        if (instance == null) {
            synchronized (LicensePromotionAPI.class) {
                if (instance == null) {
                    instance = new LicensePromotionAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Needs a params request parameter holding JSON with a REJECT_TYPE key. A missing or malformed
     * value throws, is logged, and nothing is saved.
     */
    public String setStatus(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject params = new JSONObject(request.getParameter("params"));
            // Reads the table with no criteria and edits only its first row.
            DataObject dO = CommonUtil.getPersistence().get("ADSLicPromotionParams", (Criteria) null);
            if(!dO.isEmpty()){
                Row r = dO.getRow("ADSLicPromotionParams");
                String status = params.getString("REJECT_TYPE");
                // Any REJECT_TYPE other than "0" switches the promotion off, while "0" only
                // postpones the reminder.
                if(!status.equals("0")){
                    r.set("REMINDER_STATUS", false);
                    r.set("IS_ENABLED", false);
                }
                else{
                    // A new formatter is built on each call because SimpleDateFormat is not
                    // thread-safe and this singleton serves concurrent requests.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date();
                    Long skipDateFrequency = (Long) r.get("REMINDER_DAYS");
                    // The next reminder falls REMINDER_DAYS whole days after now, so 7 days adds 7
                    // × 86,400,000 = 604,800,000 ms. The stored value must be a Long, or the cast
                    // fails and nothing is saved.
                    Long setDate = date.getTime() + TimeUnit.MILLISECONDS.convert(skipDateFrequency, TimeUnit.DAYS);
                    r.set("REMINDER_DATE", dateFormat.format(new Date(setDate)));
                    r.set("REMINDER_STATUS", false);
                }
                // The edited row is first registered on the data object, then the whole object is
                // written back.
                dO.updateRow(r);
                CommonUtil.getPersistence().update(dO);
            }
        }
        catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return null;
    }

    public String getLicensePromotionDetails(HttpServletRequest request, HttpServletResponse response)
    {
        try {
            // Gives false when the parameter is missing or holds any text other than "true" in any
            // letter case.
            boolean isParentApp = Boolean.parseBoolean(request.getParameter("IS_PARENT_APP"));
            JSONObject promotionDetails = new JSONObject();
            promotionDetails.put("PROMOTION_COMPONENTS", LicensePromotionHandler.getComplementaryComponents(isParentApp));
            CommonUtil.setResponseText(response, promotionDetails.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    public String applyComplementaryLicForUnAppliedComponents(HttpServletRequest request, HttpServletResponse response){
        JSONObject status = new JSONObject();
        try{
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject appliedComponentList = LicensePromotionHandler.applyComplementaryLicForUnAppliedComponents();
            JSONObject licenseStatus = LicensePromotionHandler.formatComplementaryLicStatus(appliedComponentList, rb);

            // wSTATUS means partial success and carries both arrays. sSTATUS means only successes
            // were reported and carries just the message. eSTATUS means nothing succeeded.
            if(licenseStatus.has("SUCCESS_COMPONENTS")){
                if(licenseStatus.has("FAILED_COMPONENTS")){
                    status.put("wSTATUS", rb.getString("ads.header.tab_component.license.complementary.partially_applied_complementary_lic"));
                    status.put("LICENSE_NOT_APPLIED", licenseStatus.getJSONArray("FAILED_COMPONENTS"));
                    status.put("SUCCESS_COMPONENTS", licenseStatus.getJSONArray("SUCCESS_COMPONENTS"));
                }
                else{
                    status.put("sSTATUS", rb.getString("ads.header.tab_component.license.complementary.successfully_applied_complementary_lic"));
                }
            }
            else{
                status.put("eSTATUS", rb.getString("ads.header.tab_component.license.complementary.failed_to_apply_complementary_lic"));
                // The failed list is added only when the handler reported one, so an eSTATUS reply
                // may hold just the message.
                if(licenseStatus.has("FAILED_COMPONENTS")){
                    status.put("LICENSE_NOT_APPLIED", licenseStatus.getJSONArray("FAILED_COMPONENTS"));
                }
            }
            CommonUtil.setResponseText(response, status.toString());
        }
        catch(Exception e){
            out.log(Level.INFO, " ", e);
        }
        return null;
    }
}

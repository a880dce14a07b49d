/*
 * Records a user's answer to the license promotion reminder as a Struts dispatch action. It parses
 * the JSON in the "params" request parameter and loads the ADSLicPromotionParams table. It then
 * either disables the promotion or pushes the reminder date forward, and writes the row back. Any
 * failure is logged and the same forward is still returned.
 */
package com.calvodex.ads.fw.license.promotion;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class LicensePromotionAction extends DispatchAction {
    static Logger out = Logger.getLogger("ADSLayoutLogger");
    public ActionForward setStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params     = new JSONObject(request.getParameter("params"));
            // A null criteria loads the whole table, but only the row that getRow returns below is
            // changed.
            DataObject dataObject = CommonUtil.getPersistence().get("ADSLicPromotionParams", (Criteria) null);
            // With no settings row there is nothing to update, so the request ends with no change.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("ADSLicPromotionParams");
                String status = params.getString("REJECT_TYPE");
                // "0" postpones the reminder by REMINDER_DAYS; any other value disables the promotion
                if(!status.equals("0")){
                    row.set("REMINDER_STATUS",false);
                    row.set("IS_ENABLED",false);
                }else{
                    DateFormat  dateFormat    = new SimpleDateFormat("yyyy-MM-dd");
                    Date date                 = new Date();
                    Long skipDateFrequency    = (Long) row.get("REMINDER_DAYS");
                    // The day count becomes milliseconds and is added to now; for example,
                    // REMINDER_DAYS of 7 adds 604,800,000 ms.
                    Long setDate              = date.getTime() + TimeUnit.MILLISECONDS.convert(skipDateFrequency, TimeUnit.DAYS);
                    row.set("REMINDER_DATE",dateFormat.format(new Date(setDate)));
                    row.set("REMINDER_STATUS",false);
                }
                // updateRow only marks the row as changed in the data object; the update call
                // below is what stores it.
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            // Malformed JSON or a missing REJECT_TYPE also ends up here.
            out.log(Level.INFO,  " ", e);
        }
        return mapping.findForward(null);
    }
}

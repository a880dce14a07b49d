/*
 * Postpones or switches off the license promotion reminder by editing the single stored
 * promotion-parameters row. setStatus parses the JSON in the params request parameter, loads every
 * ADSLicPromotionParams row, edits the first one according to REJECT_TYPE, and writes it back
 * through the persistence layer.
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
            JSONObject params = new JSONObject(request.getParameter("params"));
            // A null criteria fetches the whole table; when the table is empty nothing is written
            // and the method just returns the forward.
            DataObject dataObject = CommonUtil.getPersistence().get("ADSLicPromotionParams", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row license = dataObject.getRow("ADSLicPromotionParams");
                String status = params.getString("REJECT_TYPE");
                // Any REJECT_TYPE other than "0" turns the promotion off entirely, while "0" only
                // pushes the reminder to a later date.
                if (!status.equals("0")) {
                    license.set("REMINDER_STATUS", false);
                    license.set("IS_ENABLED", false);
                } else {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date();
                    Long skipDateFrequency = (Long) license.get("REMINDER_DAYS");
                    // The next reminder falls REMINDER_DAYS days, converted to milliseconds, after
                    // the current time, so a value of 7 stores the date seven days ahead as a
                    // yyyy-MM-dd string.
                    Long setDate = date.getTime() + TimeUnit.MILLISECONDS.convert(skipDateFrequency, TimeUnit.DAYS);
                    license.set("REMINDER_DATE", dateFormat.format(new Date(setDate)));
                    license.set("REMINDER_STATUS", false);
                }
                dataObject.updateRow(license);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return mapping.findForward(null);
    }
}

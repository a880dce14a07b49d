/*
 * Sets up a date picker component. Its mode, single date or range, is read from the component's
 * first ADSTemplateCompDefaultValues row. toJSON computes default, end and maximum timestamps
 * relative to the current time. init must run first for the mode to be honoured; otherwise the
 * range mode is used.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class DateRangeComponent extends TemplateUIComponent {

    /**
     * false selects range mode; true selects a single day.
     */
    Boolean isSingleDatePicker = false;

    @Override
    public void init(DataObject dataObject, Long fieldGroupId) throws Exception {
        super.init(dataObject, fieldGroupId);

        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), uiComponentDefinitionId, QueryConstants.EQUAL);
            DataObject selectValuesDO = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", criteria);
            Row firstRow = selectValuesDO.getFirstRow("ADSTemplateCompDefaultValues");
            // Boolean.valueOf is true only for "true" in any case; anything else, including null,
            // gives range mode. If the lookup throws, the error is printed and the mode stays
            // false.
            isSingleDatePicker = Boolean.valueOf((String) firstRow.get("CLIENT_VALUE"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // endDate starts as the current moment; maxDate is the end of today at 23:59:59.
            Date endDate = calendar.getTime();
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            Date maxDate = calendar.getTime();
            // Single mode ends at today's 23:59:59. Range mode moves the calendar back 29 days, so
            // the range spans 30 calendar days including today.
            if (isSingleDatePicker) {
                endDate = maxDate;
            } else {
                calendar.add(Calendar.DATE, -29);
            }
            // Resetting to midnight gives the start. For example, at 10:15 on day 31, range mode
            // yields start day 2 00:00:00, end day 31 10:15 and max day 31 23:59:59. Single mode
            // yields start day 31 00:00:00 and end day 31 23:59:59.
            calendar.set(Calendar.HOUR_OF_DAY, 00);
            calendar.set(Calendar.MINUTE, 00);
            calendar.set(Calendar.SECOND, 00);
            Date startDate = calendar.getTime();
            JSONObject dateParams = new JSONObject();
            dateParams.put("singleDatePicker", isSingleDatePicker);
            // Dates are sent as epoch milliseconds.
            dateParams.put("startDate", startDate.getTime());
            dateParams.put("endDate", endDate.getTime());
            dateParams.put("maxDate", maxDate.getTime());
            dateParams.put("opens", "left");
            dateParams.put("reset", "true");
            result.put("dateParams", dateParams);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return result;
    }

}

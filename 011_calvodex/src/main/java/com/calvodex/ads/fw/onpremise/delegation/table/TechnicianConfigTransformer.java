/*
 * Formats technician login-session cells for the table: getTechnicianSessionStatus reads a time
 * column (first default arg) and a status column (second), and either hands off to
 * convertTechnicianSessionTime for a formatted close time or writes a locale key into the time
 * cell and resolves it through findLocaleString.
 */
package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.table.transformer.CommonConfigTransformer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TechnicianConfigTransformer extends CommonConfigTransformer {

    private static Logger logger = Logger.getLogger(TechnicianConfigTransformer.class.getName());

    public Object getTechnicianSessionStatus(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        try {
            Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
            String status = row.get(defaultArgs[1]).toString();
            long time = (long) row.get(defaultArgs[0]);
            // CLOSED is tested before time == 0, so a CLOSED row with time 0 falls to the
            // terminated text, while CLOSED with time 1700 is returned as a formatted time.
            if (status.equalsIgnoreCase("CLOSED") && time != 0) {
                return convertTechnicianSessionTime(obj, row, additionalArgs);
            } else if (status.equalsIgnoreCase("ACTIVE")) {
                // Any other status with a nonzero time reaches findLocaleString with the raw time
                // value still in the cell.
                row.put(defaultArgs[0], "ads.user.login.text.active_session");
            } else if (time == 0) {
                row.put(defaultArgs[0], "ads.user.login.text.terminated_session");
            }
            Map<Object, Object> customArgs = new HashMap<>();
            // findLocaleString gets only the time column, which now holds the locale key.
            customArgs.put("defaultargs", new Column[]{defaultArgs[0]});
            return super.findLocaleString(obj, row, customArgs);
        } catch (Exception exception) {
            // A missing argument or a time that is not a Long is logged and the cell value becomes
            // null.
            logger.log(Level.FINE, "Exception in getting login session status: ", exception);
        }
        return null;
    }

    public Object convertTechnicianSessionTime(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
        try {
            Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
            // Formats the first default-arg column's value, passing the full arguments through to
            // convertTimeFormat.
            return super.convertTimeFormat(row.get(defaultArgs[0]), row, additionalArgs);
        } catch (Exception exception) {
            logger.log(Level.FINE, "Exception in converting technician session time: ", exception);
        }
        return null;
    }
}

/*
 * Builds persistence rows from XML element attributes. Rows whose updateType attribute is
 * START_TIME get the current date and time stamped in. Every other row is returned with only its
 * table name set.
 */
package com.calvodex.o365.server.db.dynamicvaluehandler;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.XmlRowTransformer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.xml.sax.Attributes;

public class ScheduleRowTransformer implements XmlRowTransformer {

    /**
     * The calendar is created once with the transformer, so every row it stamps carries that same
     * instant, not the time each row is built.
     */
    Calendar calendar = new GregorianCalendar();

    @Override
    public Row createRow(String tname, Attributes atts) {
        String updateType = atts.getValue("updateType");

        Row row = new Row(tname);

        if (updateType != null) {

            switch (updateType) {

                case "START_TIME":

                    switch (tname) {

                        case "Calendar":

                            row.set("DATE_OF_MONTH", calendar.get(Calendar.DAY_OF_MONTH));
                            // Calendar.MONTH is zero-based, so a date in March stores 2 here.
                            row.set("MONTH_OF_YEAR", calendar.get(Calendar.MONTH));
                            row.set("YEAR_OF_DECADE", calendar.get(Calendar.YEAR));

                            break;

                        case "O365ScheduleReports":

                            row.set("START_TIME", calendar.getTimeInMillis());

                            break;
                    }

                    break;

                default:
                    break;
            }
        }

        return row;
    }

    @Override
    public void setColumnNames(String tableName, Map nodeNameVsValue) {
    }

    @Override
    public void setDisplayNames(String tableName, Map columnNameVsvalue) {
    }

}

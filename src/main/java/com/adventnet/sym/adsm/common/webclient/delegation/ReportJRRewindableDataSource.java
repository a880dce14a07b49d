package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

/**
 * Feeds a list of Hashtable rows to JasperReports; index points at the current row and moveFirst
 * rewinds to the first one.
 */
class ReportJRRewindableDataSource implements JRRewindableDataSource {

    /**
     * To get the current row.
     */
    private int index = 0;

    /**
     * Number of times next is called since the last rewind. Used to get the current index and row information.
     */
    private int moveCount = -1;

    /**
     * Row list. It is Array List. Each element of the ArrayList is a HashTable and the Hashtable contains field name and its value information.
     */
    private ArrayList rows = null;

    /*
     * To show/notshow serial No in the report
     */
    private boolean showSerialNo = false;
    /*
     * To use the starting serial number to export the report
     */
    private int startingSerialNo;


    public ReportJRRewindableDataSource(ArrayList list) {
        rows = list;
    }

    public ReportJRRewindableDataSource(ArrayList list, boolean showSerialNo, int startingSerialNo) {
        rows = list;
        this.showSerialNo = showSerialNo;
        this.startingSerialNo= startingSerialNo;
    }

    /**
     * Get the field value for the row.
     *
     * @param jrField
     * @return
     * @throws JRException
     */
    public Object getFieldValue(JRField jrField) throws JRException {
        Object val = null;
        String fieldName = jrField.getName();
        // Reads the row at index before any field check, so the serial number field also needs a
        // valid current row.
        Hashtable row = (Hashtable) rows.get(index);
        String text="";
        // The serial number is matched case-insensitively and is only returned when showSerialNo
        // is set; it comes back as a String.
        if(fieldName.equalsIgnoreCase("serialNo") && showSerialNo){
                return startingSerialNo+"";
        }


        // A missing or null field value gives an empty string, not null.
        if(row.get(fieldName)!= null){
                text = row.get(fieldName).toString();
        }
        // Only these two field names are HTML-escaped, and the match is case-sensitive.
        if (fieldName.equals("FULL_NAME") || fieldName.equals("ADMP_ROLE_NAME")) {
            text = ClientUtil.htmlEscape(text);
        }
        return text;
    }

    /**
     * Move on to the next row.
     *
     * @return
     * @throws JRException
     * @implements
     * {@link net.sf.jasperreports.engine.JRDataSource#next()} method for
     * details.
     */
    public boolean next() throws JRException {
        // The first call after a rewind leaves index at 0, and every later call advances index and
        // the serial number together.
        moveCount++;
        if(moveCount!= 0){
            startingSerialNo++;
            index++;
        }
        // Index 0 reports true only when rows holds at least one row.
        if (index == 0) {
            return index < rows.size();
        } else if (!(index == 0 || index < rows.size())){
            return index>rows.size();
        }
        return (index < rows.size());
    }

    /**
     * move to first row.
     *
     * @implements
     * {@link net.sf.jasperreports.engine.JRRewindableDataSource#moveFirst()}
     * method for details.
     */
    public void moveFirst() {
        // Resets moveCount as well so the next call to next stays on row 0. startingSerialNo is
        // not reset, so a rewind carries the numbering on from where it stopped.
        index = 0;
        moveCount = -1;
    }
}

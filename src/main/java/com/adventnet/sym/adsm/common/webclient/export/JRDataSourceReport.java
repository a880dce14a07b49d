/*
 * Adapts a list of rows, each a list of cell values, to the JasperReports data source contract.
 * next() moves a row cursor, and getFieldValue hands out that row's values one after another,
 * whatever field is asked for. When serial numbers are on, the first value handed out for each row
 * is its one-based position.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

class JRDataSourceReport implements JRDataSource{

        /**
         * Zero-based position of the current row, and the source of the serial number.
         */
        private int index = 0;
        /**
         * Counts calls to next(). Starting at -1 makes the first call leave index at 0.
         */
        private int test = -1;
        private int i = 0;
        private int j = 0;
        private List<List<Object>> rows = null;
        private boolean showSerialNo = false;
        /**
         * True while the current row's serial number has not yet been handed out.
         */
        private boolean flag = true;
        
        public JRDataSourceReport(List<List<Object>> reportRowslist,boolean showSNo){
                rows = reportRowslist;
                showSerialNo = showSNo;
        }
        
        /**
         * Fields must be requested in column order, because j only moves forward within a row. A
         * null cell becomes "-".
         */
        public Object getFieldValue(JRField jRField) throws JRException {
                String value = null;
                if(showSerialNo){
                        if(flag){
                                value = (index + 1) +"";
                                flag = false;
                                return value;
                        }
                }
                List<Object> reportValueList = rows.get(i);
                Object val = reportValueList.get(j++);
                if(val != null)
                        value = val.toString();
                if(value == null)
                        value = "-";
                return value;
        }

        public boolean next() throws JRException {
                test++;
                if(test != 0){
                        index++;
                }
                if(index == 0)
                        return index < rows.size();
                if((index != 0) && (index < rows.size())){
                        i++;
                        j=0;
                        flag = true;
                        return index < rows.size();
                }
                // Reached only once index equals or exceeds the row count; for an empty list the
                // first call has already returned false.
                return index > rows.size();
        }
}

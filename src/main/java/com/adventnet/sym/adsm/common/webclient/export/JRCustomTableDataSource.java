/*
 * Feeds a SelectionTableModel's rows to a JasperReports report. next moves a row cursor, and
 * getFieldValue returns the current row's values column by column in model order, preceded by a
 * serial number when that is enabled. Each value passes through ClientUtil cleanup, which is
 * attribute-aware when an id is known.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.sym.adsm.common.server.resultview.SelectionTableModel;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.HashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JRCustomTableDataSource implements JRDataSource {
    
    /**
     * index counts rows advanced and test counts next calls, so the first call does not advance.
     * outerIndex is the row being read, innerIndex the next column, and flag marks the serial
     * number as still due for this row.
     */
    private int index = 0;
    private int test= -1;
    private int outerIndex = 0;
    private int innerIndex = 0;
	private boolean showSerialNo = false;
	private int startingSerialNo =1;
	private boolean flag=true;
    private String reportType=null;
	private SelectionTableModel tableDataModel = null;

	public JRCustomTableDataSource(SelectionTableModel dataModel,boolean showSNo,String reportType){
	    tableDataModel = dataModel;
		showSerialNo = showSNo;
                this.reportType=reportType;
	}
   
	public JRCustomTableDataSource(SelectionTableModel dataModel,boolean showSNo,int startSNo,String reportType){
	    tableDataModel = dataModel;
	    showSerialNo = showSNo;
		startingSerialNo=startSNo;
        this.reportType=reportType;
	}
	/**
	 * The requested field is ignored, so correct output depends on the report asking for each
	 * field once per row, in the model's column order.
	 */
	public Object getFieldValue(JRField jrField) throws JRException {
	    
		//value to be returned
		String value =null;

			// serial number is set for the first column if enabled
		Integer attributeId = null;		
		if(innerIndex==0 && showSerialNo && flag){
			    value = startingSerialNo+"";
			    //setting this flag to false indicates that column's value is already returned
				flag=false;
		}
		else{
		    //get the Attribute Id corresponding to this index
			HashMap columnMap = tableDataModel.getColumnMap(innerIndex++);
		    attributeId = (Integer)RVUtil.getColumnValue(columnMap,"ATTRIB_ID");
		    // Columns without ATTRIB_ID are looked up by COLUMN_ID.
		    if(attributeId == null)
		    	attributeId = (Integer)RVUtil.getColumnValue(columnMap,"COLUMN_ID"); 	
		    //get the value from the model
		    Object obj = tableDataModel.getValueAt(outerIndex,attributeId);
		    value = obj.toString();
	    }
		Object result = null;
		if(attributeId == null)
			result = ClientUtil.removeInvalidChars(value);
		else
			result = ClientUtil.removeInvalidCharsCheck(reportType, attributeId.toString(),value);
	    return result;
	}

	/**
	 * With two rows, successive calls return true, true, false. Each call after the first bumps
	 * the serial number and, while rows remain, resets the column cursor.
	 */
	public boolean next() throws JRException {
	    test++;
	    if(test != 0){
			startingSerialNo+=1;
			index++;
		}
	    // Row 0 is returned only when the model has rows.
	    if(index == 0)
			return (index < tableDataModel.getRowCount());
	    else if (index != 0 && index < tableDataModel.getRowCount()){
			outerIndex++;
			innerIndex = 0;
			flag=true;
			return (index < tableDataModel.getRowCount());
	    }else
		return (index > tableDataModel.getRowCount());
	}
   
    
}

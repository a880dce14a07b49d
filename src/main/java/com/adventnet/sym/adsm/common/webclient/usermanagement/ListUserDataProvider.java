/*
 * Supplies a list of Properties rows to JasperReports as a data source. next moves a cursor, and
 * getFieldValue reads the named field from the current row. An optional serial number field counts
 * up from a starting value as rows advance.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Properties;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class ListUserDataProvider implements JRDataSource{
	/**
	 * Starts at -1 so the first next lands on row 0, and getFieldValue needs next called first.
	 */
	private int index = -1;
	private ArrayList rows = null;
	private boolean showSerialNo = false;
	private int startingSerialNo = 0;
	public ListUserDataProvider(ArrayList rows) {
		this.rows = rows;
	}
	
	public ListUserDataProvider(ArrayList rows, boolean showSerialNo, int startingSerialNo) {
		this.rows = rows;
		this.showSerialNo = showSerialNo;
		this.startingSerialNo = startingSerialNo;
	}
	
	public JRDataSource getJRDataSource(){
		return this;
	}
	
	public Object getFieldValue(JRField jRField) throws JRException{
		Object val = null;
		
		String fieldName = jRField.getName();
		Properties p = (Properties)rows.get(index);
		// serialNo is synthesized only when enabled; otherwise it is looked up like any other
		// field.
		if(fieldName.equalsIgnoreCase("serialNo") && showSerialNo){
			return startingSerialNo+"";
		}
		if(p.get(fieldName)!=null){
			val = p.get(fieldName);
		}
		// Absent fields become "", and other values pass through removeInvalidChars.
		if(val == null){
			return "";
		}
		return ClientUtil.removeInvalidChars(val.toString());
	}
	
	public boolean next() throws JRException{
		index++;
		// The first row keeps the starting number, so a start of 1 numbers rows 1, 2, 3.
		if(index != 0){
			startingSerialNo++;
		}
		return index<rows.size();
	}

}

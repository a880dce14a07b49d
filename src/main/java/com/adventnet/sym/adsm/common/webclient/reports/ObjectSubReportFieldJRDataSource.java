package com.adventnet.sym.adsm.common.webclient.reports;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Data source for the nested rows that ObjectJRDataSource finds under an "exportArray" key.
 */
public class ObjectSubReportFieldJRDataSource implements JRDataSource {
	
	//Rows of the sub report
	private ArrayList subValue=null;
	//Row num
	private int index=0;
	//Holds the index of column
	private int valueIndex=0;
	private int nextCalls = -1;
	
	
	public ObjectSubReportFieldJRDataSource( ArrayList list ) {
		this.subValue = list;
	}
	
	public Object getFieldValue( JRField field ) throws JRException
	{
		
		/*
		The subValue is an Arraylist of rows, each row an Arraylist of cells.
		String and ArrayList cells are shown as text, all others as an empty value.
		*/
		if(subValue == null || subValue.isEmpty()) {
			valueIndex++;
			return "-";
		}
		ArrayList data = (ArrayList)subValue.get(index);
		// Cells that are neither String nor ArrayList come out as an empty string.
		String fieldValue = "";
		if(data.get(valueIndex) != null && data.get(valueIndex).getClass().equals(String.class)){
			fieldValue = (String)data.get(valueIndex);
		}
		if((data.get(valueIndex)) != null && (data.get(valueIndex)).getClass().equals(ArrayList.class)){
			fieldValue = ((ArrayList)data.get(valueIndex)).toString();
		}
		if(fieldValue != null){
			valueIndex++;
			return fieldValue;
		}
		else{
			valueIndex++;
			return "-";
		}
	}
	
	/**
	 * Same stepping as ObjectJRDataSource: the first call stays on row 0, even when the list is
	 * empty, and reading stops at the row count.
	 */
	public boolean next() throws JRException {
		
		boolean hasNext = false;
		nextCalls++;
		if(nextCalls != 0) {
			valueIndex = 0;
			index++;
		}
		if(index == 0) {
			hasNext = true;
		} else if(index != 0 && index < subValue.size() ){
			hasNext = index < subValue.size();
		} else if(subValue.isEmpty()){
			hasNext = false;
		} else if(index > subValue.size()) {
			hasNext = true;
		}
		return hasNext;
	}
}

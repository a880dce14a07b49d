package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.adviewer.webclient.ObjectSecurityJRDataSource;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/*
While the report is generating,the records will come as an	ArrayList of ArrayList.ieach row may contain another	ArrayList and total ArrayList will contain all the rows.

To display them in HierarchyView we cant use ArrayList, so if a value for a column is a ArrayList then it will be converted into 
Hashtable and that many no:of rows fields will be added in the report DataSource.

*/

public class ObjectJRDataSource implements JRDataSource {
	
	//Row num
	private int index=0;
	//Holds the index of column
	private int valueIndex=0;
	private int nextCalls = -1;
	
	//holds the rows of the report
	private ArrayList data=null;
	
	
	public ObjectJRDataSource( ArrayList list ) {
		this.data = list;
	}
	
	/**
	 * Columns are read in order: each call takes the cell at valueIndex and moves past it, so
	 * report fields must be declared in the same order as the row's cells.
	 */
	public Object getFieldValue( JRField field ) throws JRException
	{
		ArrayList list = (ArrayList)data.get(index);
		String clmName = field.getName();
		Object val = list.get(valueIndex);
		Hashtable tmp = new Hashtable();
		
		String value=null;
		
		//If the value is a Hashtable, its rows are stored as an ArrayList under the key "exportArray" + (column index - 1)
		
		if(val != null && val.getClass().equals(Hashtable.class)) {

			tmp = (Hashtable)val;
			// The key uses the column position before the increment minus one, so a Hashtable
			// found at cell 3 is read under "exportArray2".
			ArrayList data= (ArrayList)(tmp.get("exportArray"+((valueIndex)-1)));
				
			valueIndex++;
			return new ObjectSubReportFieldJRDataSource(data);
		}
		else if(val != null && val.getClass().equals(ArrayList.class)){
			valueIndex++;
			// keyVsHierarchyValue - Key for Hierarchy values	
			// hierarchyKeyCol - key column name for sec display
			Hashtable<String, ArrayList<ArrayList<String>>> keyVsHierarchyValue = null;
			String hierarchyKeyCol = "";
			Hashtable multipleValuesSids = new Hashtable();
			// The hierarchy table and its key column follow the list cell. For example, a row of 6
			// cells with the list at cell 3 gives valueIndex 4, and 4+2 equals 6, so cells 4 and 5
			// are read.
			if((valueIndex+2 == list.size()) || valueIndex+2 == (list.size()-1)){
				//To take HierarchyValues
				keyVsHierarchyValue = (Hashtable)list.get(valueIndex); 
				hierarchyKeyCol = (String)list.get(valueIndex+1);
			}
			// When one more cell follows, valueIndex jumps two ahead and that cell is taken as the
			// SID table for multiple values.
			if(valueIndex+3 == list.size()){
				valueIndex=valueIndex+2;
				multipleValuesSids = (Hashtable)list.get(valueIndex); 
			}
			return new ObjectSecurityJRDataSource((ArrayList)val,((Hashtable)keyVsHierarchyValue),hierarchyKeyCol,multipleValuesSids,false,1);
		}
		else{
			if(val!=null){
				value=val.toString();
			}
			
			// Null cells are shown as "-".
			if(value==null){
				value="-";
			}
			valueIndex++;
			value=ClientUtil.removeInvalidChars(value);
			
			return value;
		}
	}
	
	/**
	 * The first call keeps row 0; every later call resets the column to 0 and moves to the next
	 * row. Reading stops once index reaches data.size().
	 */
	public boolean next() throws JRException {
		
		boolean hasNext = false;
		nextCalls++;
		if(nextCalls != 0) {
			valueIndex = 0;
			index++;
		}
		if(index == 0) {
			hasNext = data.size() > 0;
		} else if(index != 0 && index < data.size() ){
			hasNext = index < data.size();
		} else {
			hasNext = index > data.size();
		}
		return hasNext;
	}
}

/*
 * Feeds a JasperReports report from a list of rows, each either a Properties or a HashMap, with
 * next() moving to the next row and getFieldValue reading fields from the current one. For HashMap
 * rows, ACCESS_HIERARCHY is built from keyVsHierarchyValue, looked up by the row's hierarchyKeyCol
 * value. MEMBERS and MEMBER_OF are built from multipleValuesSids, looked up by the row's
 * UNIQUE_ID. A null result becomes "-", and both returns pass through
 * ClientUtil.removeInvalidChars. A field must be read only after next() has returned true.
 */
package com.adventnet.sym.adsm.adviewer.webclient;

import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class ObjectSecurityJRDataSource implements JRDataSource {

	private int index = 0;
	/**
	 * Starts at -1 so the first next() call leaves index at 0 and each later call advances it.
	 */
	private int test = -1;

	private ArrayList rows =  null;
	private Hashtable<String , ArrayList<ArrayList<String>>> keyVsHierarchyValue = null;
	String hierarchyKeyCol = "OBJECT_GUID";

	private Hashtable multipleValuesSids;

	public ObjectSecurityJRDataSource(ArrayList list,Hashtable<String,ArrayList<ArrayList<String>>> keyVsHierarchyValue,String hierarchyKeyCol,Hashtable multipleValuesSids,boolean isPieCharts, int startingSerialNo) {
		rows = list;
		this.keyVsHierarchyValue = keyVsHierarchyValue;
		this.multipleValuesSids = multipleValuesSids;
		this.hierarchyKeyCol = hierarchyKeyCol;
	}

	public Object getFieldValue(JRField jRField) throws JRException {
		String field = jRField.getName();
		String value = "-";
		if(rows.get(index) instanceof Properties) {
			Properties p = (Properties) rows.get(index);
			value = (String)p.get(field);
		}
		else if(rows.get(index) instanceof HashMap) {
			HashMap hash = (HashMap) rows.get(index);
			if(field.equalsIgnoreCase("ACCESS_HIERARCHY")) {
				String keyValue = (String)hash.get(hierarchyKeyCol);
				if(keyValue != null) {
					// With no key value or no entry for it, the field stays "-".
					if(keyVsHierarchyValue.containsKey(keyValue)) {
						value = "";
						ArrayList<ArrayList<String>> accessHierarchyList = keyVsHierarchyValue.get(keyValue);
						// Each path is joined with " -> " and paths are joined with ";", so
						// [[A,B],[C]] gives "A -> B;C".
						for(ArrayList<String> array :  accessHierarchyList) {
							String vals = "";
							for(String val : array) {
								if(vals.equals("")) {
									vals = val;
								}
								else{
									vals = vals + " -> " + val;
								}					
							}								
							if(value.equals("")) {
								value = vals;
							}
							else{
								value = value + ";" +vals;
							}				
						}
					}
				}				
			}
			else if(field.equalsIgnoreCase("MEMBERS") || field.equalsIgnoreCase("MEMBER_OF"))  {
				// multipleValuesSids is keyed by Long, so UNIQUE_ID is parsed to match; a missing
				// UNIQUE_ID throws here.
				Long uniqId = Long.parseLong((hash.get("UNIQUE_ID")).toString());
				// attribute ids: 2011 for members, 2012 for member of
				int attribId = 2011;
				if(field.equalsIgnoreCase("MEMBER_OF")) {
					attribId = 2012;
				}				               
                if(multipleValuesSids.containsKey(uniqId)) {
                    value = "";
                    Hashtable list = (Hashtable)multipleValuesSids.get(uniqId);
                    // The inner table is looked up with the int autoboxed to an Integer key.
                    ArrayList memberAttribList = (ArrayList)list.get(attribId);
                    // A missing or empty list gives "-"; otherwise values are joined with ";".
                    if((memberAttribList != null) && (memberAttribList.isEmpty() == false)) {
                        for (Object val : memberAttribList) {
                            if(value.equals("")) {
                                value = (String)val;
                            }
                            else{
                                value = value + ";" + val;
                            }
                        }
                    }
                    else{
                        value = "-";
                    }
                }
			}
			else {
				value = (String)hash.get(field);
			}
		}
		if(value != null) {
			return ClientUtil.removeInvalidChars(value);
		}
		else {
			value = "-";
		}
		return ClientUtil.removeInvalidChars(value);
	}

	/**
	 * With two rows, successive calls give index 0 true, 1 true, then 2 false; with no rows the
	 * first call returns false.
	 */
	public boolean next() throws net.sf.jasperreports.engine.JRException {
		test++;
		if(test != 0 ) {
			index++;
		}
		if( index == 0 ) {
			return ( index < rows.size() );
		}
		if( index != 0 && index<rows.size() ) {         	
			return (index < rows.size());
		}
		return ( index > rows.size() );  
	}
}

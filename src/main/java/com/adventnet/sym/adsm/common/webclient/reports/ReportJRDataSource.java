package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Gives Jasper one Hashtable row at a time, found by the numeric id prefix of each field name.
 */
public class ReportJRDataSource implements JRDataSource {
	/* index of the current row */
	private int index = 0;
	/**
	 * Starts at -1 so the first call to next stays on row 0 and later calls move forward.
	 */
	private int test = -1;
	/* this an boolean attribute to check if serial number is needed or not*/
	private boolean showSerialNo    = false;
	/* serial number starting index */
	private int ss_no               = 0;
	/* Attributes to hold the data */
	private ArrayList rows          = null;
	private Hashtable multipleValuesSids = null;
	private String reportType = "";

	
	/*Array List or hash table initialiser 
	 * @param list of entries
	 * @param hash of multivalued Sids
	 */
	public ReportJRDataSource(ArrayList list,Hashtable hash){
		rows = list;
		multipleValuesSids = hash;
	}
	public ReportJRDataSource(ArrayList list,Hashtable hash, String reportType){
		rows = list;
		multipleValuesSids = hash;
		this.reportType=reportType;
	}
	public ReportJRDataSource(ArrayList list,Hashtable hash,boolean showSerialNo,int startingIndex){
		rows             = list;
		multipleValuesSids = hash;
		this.showSerialNo    = showSerialNo;
		this.ss_no           = startingIndex;
	}
	public ReportJRDataSource(ArrayList list,Hashtable hash,boolean showSerialNo,int startingIndex, String reportType){
		rows             = list;
		multipleValuesSids = hash;
		this.showSerialNo    = showSerialNo;
		this.ss_no           = startingIndex;
		this.reportType=reportType;
	}
	
	/*
	 * override the data source's method to get the field value
	 */
	public Object getFieldValue(JRField jRField) throws JRException {
		Object val = null;
		String fieldName = jRField.getName();
		int idIndex = fieldName.indexOf("_",0);
		int fieldId;
		if (fieldName.equalsIgnoreCase("serialNo") && showSerialNo){
			return ss_no+"";
		}	
		/* the column id is the part of the field name before the first "_" */
		if(idIndex != -1){
			// A name without a leading number throws NumberFormatException, for example "name_x".
			fieldId = Integer.parseInt(fieldName.substring(0,idIndex));
		}
		else{
			fieldId = Integer.parseInt(fieldName);
		}
		Hashtable row = (Hashtable)rows.get(index);
		// Field id 100000 reads the MESSAGE entry instead of a numbered column.
		if(fieldId == 100000){
			val = row.get("MESSAGE");
		}
		else{
			// The key here is an autoboxed Integer, so rows must be keyed by Integer ids and not
			// by strings.
			val = row.get(fieldId);
		}
		if(val==null){
			val="";
		}
		Object cleaned=ClientUtil.removeInvalidCharsCheck(reportType, fieldName, val.toString());
		return cleaned;
	} 

	/* 
	 * override the data sources method to check if next record is available or not
	 */
	public boolean next() throws JRException {
		// On an empty list the first call returns false, so getFieldValue never reads rows.get(0).
		test++;
		if(test!=0){
			ss_no++;
			index++;
		}
		if(index==0){
			return (index<rows.size());
		}
		else if(index!=0 && index<rows.size()){
			return (index<rows.size());
		}
		else{
			// Past the last row index equals size, so this returns false and iteration ends.
			return (index>rows.size());
		}
	}
	public int getSerialNo() {
		return ss_no;
	}
}

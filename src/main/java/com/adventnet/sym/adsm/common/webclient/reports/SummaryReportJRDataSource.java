/*
 * Two-level JasperReports source for summary reports. The outer source yields one record, and each
 * field request on it returns a nested source built from the next element of rows, so fields map
 * to elements of rows in request order. Each nested source walks a list of Hashtables, reads
 * values by field name, and advances its serial number per row.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

  public class SummaryReportJRDataSource implements JRDataSource
  {
    /**
     * Both cursors start at -1, so the first next() and the first field request each land on 0.
     */
    private int index=-1;
    private int columnIndex=-1;
    private ArrayList rows = null;
    private boolean showSerialNo = false;
    private int startingSerialNo = 0;
    public SummaryReportJRDataSource(ArrayList list,int startingSerialNo,boolean showSerialNo)
    {
        rows = list;
        this.showSerialNo = showSerialNo;
        this.startingSerialNo = startingSerialNo;
    }
    public Object getFieldValue(JRField jRField) throws JRException
    {
        // The third field requested receives rows.get(2). Requesting more fields than rows holds
        // throws IndexOutOfBoundsException.
        columnIndex++;
        return (Object)(new SummaryReportFieldJRDataSource((ArrayList) rows.get(columnIndex),startingSerialNo,showSerialNo));
    }
    public boolean next() throws JRException
    {
    	
        index++;
        // Returns true only on the first call, giving one record.
        return index==0?true:false;
    }
    
    public class SummaryReportFieldJRDataSource implements JRDataSource
	  {
	  		private int index=0;
	  	    private int test=-1;
	  	    private ArrayList rows= null;
	  	    private boolean showSerialNo = false;
	  	    private int startingSerialNo = 0;
	  	    
	  	    public SummaryReportFieldJRDataSource(ArrayList list, int startingSerialNo,boolean showSerialNo)
	  	    {
	  	        super();
	  	        rows = list;
	  	        this.showSerialNo = showSerialNo;
	  	        this.startingSerialNo = startingSerialNo;
	  	    }
	  	    
	  	    public Object getFieldValue(JRField jRField)
	  	        throws JRException
	  	     {
	  	    	Object val=null;
	  	    	String fieldName = jRField.getName();
	  	    	
	  	        if(fieldName.equalsIgnoreCase("serialNo") && showSerialNo)
	  	        {
	  	        	return startingSerialNo+"";
	  	        }
	  	        Hashtable p = (Hashtable)rows.get(index);
	  	        val=p.get(fieldName);
	  	    	// A Hashtable without this field name makes val null, and toString then throws
	  	    	// NullPointerException.
	  	    	return (Object) ClientUtil.removeInvalidChars(val.toString());
	  	    }
	  	    
	  	    /**
	  	     * The first call stays at index 0. Each later call advances index and the serial
	  	     * number. With startingSerialNo 1 and 3 rows, the rows show 1, 2 and 3, and the fourth
	  	     * call returns false.
	  	     */
	  	    public boolean next() throws JRException
	  	     {
	  	        test++;
	  	        if(test!=0)
	  	        {
	  	        		index++;
	  	        }	  	        
	  	        if(index==0)
	  	        {
	  	        	return index <rows.size()?true:false;
	  	        }
	  	        else
	  	        {
	  	        	startingSerialNo++;
	  	        	return index <rows.size()?true:false;
	  	        }
	  	    }
	  	    
	  	}
  }

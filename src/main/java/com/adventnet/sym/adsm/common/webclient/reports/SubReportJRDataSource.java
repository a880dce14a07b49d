/*
 * Feeds a list of rows to a Jasper report, where each row is a list of cells read in order. Each
 * getFieldValue call returns the next cell of the current row and advances j, so fields are
 * matched by call order, not by name. next() moves to the following row and resets j.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Each row is a list of cells, and a Hashtable cell holding "sq", "attr" and "table" becomes a
 * paged subreport source.
 */
public class SubReportJRDataSource implements JRDataSource
  {
   private int index=0;
    private int j=0;
    /**
     * test counts next() calls from -1, so the first call stays on row 0 instead of advancing.
     */
    private int test=-1;
    private ArrayList data=null;
    private AdventNetResourceBundle rb = null;
    private boolean showSerialNo = false;
    public SubReportJRDataSource(ArrayList data, boolean showSerialNo, AdventNetResourceBundle rb)
    {
        super();
        this.data=data;
        this.showSerialNo = showSerialNo;
        this.rb = rb;
    }
    public Object getFieldValue(JRField jRField)
        throws JRException
     {
    	
        ArrayList list = (ArrayList)data.get(index);
        Object val= list.get(j);
        Hashtable tmp = new Hashtable();
        String value = null;
        // Only an exact Hashtable counts, so a subclass such as Properties is printed through
        // toString instead.
        if(val!=null &&  val.getClass().equals(Hashtable.class))
        {
        	tmp=(Hashtable)val;
        	SelectQuery sq = (SelectQuery) tmp.get("sq");
        	ArrayList attributeList = (ArrayList) tmp.get("attr");
        	String tableName = (String) tmp.get("table");
        	// j advances before the return so that the next field reads the next cell.
        	j++;
        	return (Object)(new SubReportFieldJRDataSource(sq, attributeList, tableName,showSerialNo, rb));
        }
        if(val !=null)
        {
        	value = val.toString();
        }    
        // A null cell is shown as "-".
        if(value == null)
        {
        	value = "-";
        }
        j++;
    	return (Object) ClientUtil.removeInvalidChars(value);
    }
    public boolean next() throws JRException
     {
        test++;
        if(test!=0)
        {
        		// Each new row restarts field reading at its first cell.
        		j=0;
        		index++;
        }
        if(index==0)
        {
        	// With empty data the first call already returns false.
        	return index<data.size()?true:false;
        }
        else if(index!=0 && index<data.size())
        {
        	return index <data.size()?true:false;
        }
        return index>data.size();
    }
  }

/*
 * Feeds a JasperReports report with rows fetched page by page through DBUtil.getDataFromQuery,
 * merging consecutive rows that share a first value into one report row. next() loads the first
 * page of up to max rows on its first call, and loads the following page whenever the current page
 * runs out. getFieldValue reads values of the current row by position, using the column cursor j.
 * A value that is itself a list is returned as a nested SubReportPermissionDataSource, which walks
 * the merged rows and translates permission strings through the resource bundle. getFieldValue
 * needs next() to have returned true first, because data is null until the first fetch.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

public class SubReportFieldJRDataSource implements JRDataSource
  {
	/**
	 * index is the current merged row within the loaded page. j is the position of the next value
	 * to return from that row. test counts next() calls starting from -1, so the first call sees
	 * 0.
	 */
	private int index=0;
    private int j=0;
    private int test=-1;
    private ArrayList data=null;
    private SelectQuery sq =null;
    private ArrayList attributeList = null;
    /**
     * max is the page size passed to DBUtil. start is the 1-based offset of the next page and
     * grows by max after each fetch: 1, 5001, 10001.
     */
    private int max=5000;
    private int start=1;
    private String table = null;
    private AdventNetResourceBundle rb = null;
    private boolean showSerialNo = false;
    private int startingSerialNo = 1;
    public SubReportFieldJRDataSource(SelectQuery sq, ArrayList attributeList ,String table,boolean showSerialNo,AdventNetResourceBundle rb)
    {
        super();
        this.sq=sq;
        this.attributeList=attributeList;
        this.showSerialNo = showSerialNo;
        this.table = table;
        this.rb = rb;
    }
    /**
     * Values are returned by position, not by field name, so fields must be requested in the order
     * the row holds them. With orderPermissions output, the first call returns the shared value
     * and the second returns the nested source. A serialNo request with showSerialNo set returns
     * the counter and leaves j unchanged.
     */
    public Object getFieldValue(JRField jRField)
        throws JRException
     {
    	String field=jRField.getName();
    	
    	if(field.equalsIgnoreCase("serialNo") && showSerialNo)
         {
         	return startingSerialNo+"";
         }
    	Object val=null;
        // Each merged row holds the shared first value at position 0 and the list of the remaining
        // row data at position 1.
        ArrayList list = (ArrayList)data.get(index);
        val=list.get(j);
        ArrayList tmp = new ArrayList();
        String value = null;
        if(val!=null &&  val.getClass().equals(ArrayList.class))
        {
        	tmp=(ArrayList)val;
        	// The list branch returns before j is advanced.
        	return (Object)(new SubReportPermissionDataSource(tmp, rb));
        }
        if(val!=null)
        {
        	value = val.toString();
        }    
        j++;
    	return (Object) ClientUtil.removeInvalidChars(value);
    }
    /**
     * The first call fetches a page and returns false if it is empty; otherwise it reports row 0.
     * Later calls reset j, advance index and the serial number, and return true while index is
     * below data.size(). With a page of 3 merged rows, calls return true at index 0, 1 and 2. The
     * fourth call fetches the next page and stays on its row 0. Pages are merged separately, so a
     * run of equal first values split across a page boundary becomes two report rows.
     */
    public boolean next() throws JRException
     {
        test++;
        if(test==0)
         {
            ArrayList result = DBUtil.getDataFromQuery(sq, attributeList, table, start,max);
            data = orderPermissions(result);
            start+=max;
            if(data.isEmpty())
            {
            	return false;
            }
         }
        if(test!=0)
        {
        		j=0;
        		index++;
        		startingSerialNo++;
        }
        if(index==0)
        {
        	return index==0?true:false;
        }
        else if(index!=0 && index<data.size())
        {
        	return index <data.size()?true:false;
        }
        if(index>=data.size())
        {
        	// The cursors are reset before reloading so that reading resumes at the first row of
        	// the new page.
        	index=0;
          j=0;
    			ArrayList result = DBUtil.getDataFromQuery(sq, attributeList, table, start,max);
    	    data = orderPermissions(result); 
    	    start+=max;
    	    if(data.isEmpty())
    	    {
    	    	return false;
    	    }
	     	}	
    return true;
    }
    
    /**
     * Groups consecutive rows sharing the same first value into one entry
     * holding that value and the list of the remaining row data.
     */
    private ArrayList orderPermissions(ArrayList result)
	{
		ArrayList orderedList = new ArrayList();
		String nextValue = "";
		ArrayList prevList = new ArrayList();
		// Only adjacent rows are merged, so input must arrive grouped by the first value. For
		// example, [a,x],[a,y],[b,z] becomes [a,[[x],[y]]],[b,[[z]]].
		for(int i=0 ; i<result.size() ; i++)
		{
			ArrayList aclList = new ArrayList();
			ArrayList data = (ArrayList) result.get(i);
			// The first element of each row must be a String, or the cast throws
			// ClassCastException.
			String value = (String) data.get(0);
			if(i == result.size()-1)
			{
				nextValue = "";
			}
			else
			{
				ArrayList nextData = (ArrayList) result.get(i+1);
				nextValue = (String) nextData.get(0);
			}
			if(nextValue.equals(value))
			{	
				// remove(0) changes the row lists inside result in place, dropping the key before
				// the row is stored.
				data.remove(0);
				prevList.add(data);
			}
			else
			{
				data.remove(0);
				prevList.add(data);
				aclList.add(value);
				aclList.add(prevList);
				orderedList.add(aclList);
				prevList = new ArrayList();
			}
		}
		return orderedList;
	}
	
	/**
	 * Nested source over one merged row's data list. Each element is a list of strings read by
	 * position, and moveFirst allows the report engine to rewind it.
	 */
	public class SubReportPermissionDataSource implements JRRewindableDataSource
	  {
	  		private int index=0;
	  	    private int j=0;
	  	    private int test=-1;
	  	    private ArrayList data=null;
	  	    private AdventNetResourceBundle rb = null;
	  	    public SubReportPermissionDataSource(ArrayList data,AdventNetResourceBundle rb)
	  	    {
	  	        super();
	  	        this.data=data;
	  	        this.rb = rb;
	  	    }
	  	    /**
	  	     * Returns element j of the current element and advances j. Only the field named 11163
	  	     * is passed through getPermission. A null value or a non-list element yields an empty
	  	     * string.
	  	     */
	  	    public Object getFieldValue(JRField jRField)
	  	        throws JRException
	  	     {
	  	    	String field =jRField.getName();
	  	    	Object val=null;
	  	    	
	  	        val=data.get(index);
	  	        ArrayList tmp = new ArrayList();
	  	        String value = null;
	  	        if(val!=null &&  val.getClass().equals(ArrayList.class))
	  	        {
	  	        	tmp=(ArrayList)val;
	  	        	value=(String)tmp.get(j);
	  	        	if(field.equals("11163"))
	  	        	{
	  	        			value =getPermission(value);
	  	        	}
	  	        }
	  	        if(value == null)
	  	        {
	  	        	value = "";
	  	        }    
	  	        j++;
	  	    	return (Object) ClientUtil.removeInvalidChars(value);
	  	    }
	  	    /**
	  	     * The first call returns true without checking the size. Later calls advance index,
	  	     * and the method returns false once index equals data.size().
	  	     */
	  	    public boolean next() throws JRException
	  	     {
	  	        test++;
	  	        if(test!=0)
	  	        {
	  	        		j=0;
	  	        		index++;
	  	        }
	  	        if(index==0)
	  	        {
	  	        	return index==0?true:false;
	  	        }
	  	        else if(index!=0 && index<data.size())
	  	        {
	  	        	return index <data.size()?true:false;
	  	        }
	  	        return index>data.size();
	  	     }
	  	    
	  	    /**
	  	     * Restores the initial state so that the next next() call again reports row 0.
	  	     */
	  	    public void moveFirst() throws JRException
         {
             index = 0;
             test  = -1;
             j = 0;
         }
	  	    
	  	    /**
	  	     * Splits on backslashes, looks each token up in rb, and joins the results with ", ".
	  	     * "A\B" becomes rb("A") + ", " + rb("B"). The final replace also turns any backslash
	  	     * inside a translated text into ", ".
	  	     */
	  	    private String getPermission(String permString)
	  	    {
	  	    	StringTokenizer permList = new StringTokenizer(permString, "\\");
	  	    	int count = permList.countTokens();
	  	    	String perm = null;
	  	    	StringBuffer permissions = new StringBuffer();
	  	    	for(int k=0 ; k<count ; k++)
	  	    	{
	  	    		if(k > 0)
	  	    		{
	  	    			permissions.append("\\");
	  	    		}
	  	    		perm = permList.nextToken();
	  	    		perm = rb.getString(perm);
	  	    		permissions.append(perm);
	  	    	}	
	  	    	perm = permissions.toString();
	  	    	perm = perm.replace("\\", ", ");  	    	
	  	    	return perm;
	  	    }
	  	}
  }

/*
 * Feeds a list of Hashtable rows to JasperReports as a rewindable data source, returning each
 * field as text with some inline HTML markup removed.
 */
package com.adventnet.sym.adsm.common.webclient.fileserver;

import java.util.ArrayList;
import java.util.Hashtable;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

public class ReportJRRewindableDataSource implements JRRewindableDataSource
{
	/**
	 * index is the current row, and test counts next() calls since the last rewind so that the
	 * first call can skip advancing.
	 */
	private int index = 0;	
	private int test = -1;
	private ArrayList rows = null;


	public ReportJRRewindableDataSource(ArrayList rows)
	{
		this.rows = rows;
	}

	/**
	 * Reads the named field from the current row through its toString, so a field missing from the
	 * row fails instead of returning null.
	 */
	public Object getFieldValue(JRField jRField) throws JRException
	{
		String cellValue = null;
		
		String fieldName = jRField.getName();
		Hashtable p = (Hashtable)rows.get(index);
		cellValue = p.get(fieldName).toString();
		
		// Strips bold tags, line breaks and bare span tags so report cells show plain text.
		String trim= cellValue.replaceAll("\\<B>","");
		trim= trim.replaceAll("\\</B>","");
		trim = trim.replaceAll("\\<br/>","");
		trim = trim.replaceAll("\\<span*>","");
		trim = trim.replaceAll("\\</span>","");

		return trim;
	}

	public boolean next() throws JRException
	{		
		
		test++;

		// The first call stays on the first row; later calls advance.
		if (test !=0)
		{
			index++;
		}
		
		// For three rows, calls one to three return true at indexes 0, 1 and 2; the fourth call
		// reaches index 3 and falls to the last branch, which returns false.
		if (index == 0)
		{
			return (index < rows.size());
		}
		else if (index != 0 && index < rows.size())
		{
			return (index < rows.size());
		}
		else
		{
			return (index > rows.size());
		}
	}

    /**
     * Rewinds by resetting both counters, so the next call to next() again stays on row 0.
     */
    public void moveFirst()
    {
    	index = 0;
    	test = -1;
    }
}

/*
 * Feeds a list of hashtable rows to a JasperReports fill, one row per next() call, returning each
 * field as that row's value for the field name. For xlsx and csv output, HTML markup is removed
 * from the value first. moveFirst resets the cursor so the same rows can be filled again.
 */
package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

class DelegationReportJRRewindableDataSource implements JRRewindableDataSource
{

    private int index = 0;
    /**
     * Stays at -1 until the first next() call, so that call stays on row 0 instead of advancing.
     */
    private int test = -1;
    private ArrayList rows = null;
    private String format = null;

    public DelegationReportJRRewindableDataSource(ArrayList rows,String format)
    {
        this.rows = rows;
        this.format = format;
    }

    public Object getFieldValue(JRField field) throws JRException
    {
        Object obj = null;
        String fieldName = field.getName();

        Hashtable row = (Hashtable) rows.get(index);

        // The row must hold every field the report asks for, because a missing key gives null and
        // toString then throws.
        String value = row.get(fieldName).toString();
        if(format.equalsIgnoreCase("xlsx") || format.equalsIgnoreCase("csv"))
        {
            // Spreadsheet and CSV cells show raw text, so entities are unescaped and bold,
            // line-break and span tags are removed; other formats get the value unchanged.
            value = StrUtil.getHTMLUnescaped(value);
            value = value.replaceAll("\\<B>","");
            value = value.replaceAll("\\</B>","");
            value = value.replaceAll("\\<b>","");
            value = value.replaceAll("\\</b>","");
            value = value.replaceAll("\\<br>","");
            value = value.replaceAll("\\<br/>","");
            value = value.replaceAll("\\<BR/>","");
            value = value.replaceAll("\\<span*>","");
            value = value.replaceAll("\\</span>","");
            value = value.replaceAll("\\<span class=\"grey-txt\">","");
        }
        obj = value;
        return obj;
    }

    public boolean next() throws JRException
    {
        // With three rows, successive calls return true at index 0, 1 and 2, then false at index
        // 3.
        test = test + 1;

        if(test != 0)
        {
            index++;
        }

        // Row 0 is reported as present only when rows is not empty.
        if( index == 0)
        {
            return !rows.isEmpty();
        }
        if( index != 0 && index < rows.size())
        {
            return index < rows.size();
        }
        return index > rows.size();
    }

    public void moveFirst() 
    {
        // Resetting test as well makes the next next() call land on row 0 again.
        index = 0;
        test = -1;
    }

}

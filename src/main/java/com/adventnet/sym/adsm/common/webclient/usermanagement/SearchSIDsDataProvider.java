/*
 * Feeds JasperReports with the ADSMSearchSIDsResult rows that belong to the searchSidId request
 * attribute. The rows are sorted by the requested column, which defaults to COMMON_NAME ascending.
 * The table model is loaded in the constructor, and Jasper then calls next to move a row cursor
 * and getFieldValue to read a column by name. An optional serial-number counter can replace the
 * serialNo field.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.webclient.util.SecurityClientUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class SearchSIDsDataProvider implements JRDataSource 
{
	private boolean data_available = false;
	private TableNavigatorModel tableModel = null;
	/**
	 * Starts at -1 so that the first next() call lands on row 0.
	 */
	private int index = -1;
	private boolean showSerialNo = false;
	private int startingSerialNo = 0;

	public SearchSIDsDataProvider( HttpServletRequest request )
	{
		try
		{
			tableModel = getDefaultTableModel(request);
		}
		catch (Exception e)
		{
			data_available = false ;
			e.printStackTrace();
		}
	}

	/**
	 * Serial numbers begin at startingSerialNo and rise by one per row after the first.
	 */
	public SearchSIDsDataProvider( HttpServletRequest request, boolean showSerialNo, int startingSerialNo )
	{
		try
		{
			tableModel = getDefaultTableModel(request);
			this.showSerialNo = showSerialNo;
			this.startingSerialNo = startingSerialNo;
		}
		catch (Exception e)
		{
			data_available = false ;
			e.printStackTrace();
		}
	}

	public TableNavigatorModel getDefaultTableModel( HttpServletRequest request ) throws Exception 
	{
		Long searchSidId = (Long)request.getAttribute("searchSidId");

		Table baseTable = new Table("ADSMSearchSIDsResult");
		SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
		String columnName = "COMMON_NAME";
		String ascending = "true";
		boolean sortType = true;

		if (request.getParameter("columnName") != null)
		{
			columnName = request.getParameter("columnName");
		}
		if (request.getParameter("ascending") != null)
		{
			ascending = request.getParameter("ascending");
		}
		// Any value other than exactly "true" sorts descending.
		if (ascending.equals("true"))
		{
			sortType = true;
		}
		else
		{
			sortType = false;
		}

		SortColumn sortColumn = new SortColumn("ADSMSearchSIDsResult" ,columnName, sortType);

		selectQuery.addSortColumn(sortColumn);
		ArrayList columnList = new ArrayList();
		Column commonName = new Column("ADSMSearchSIDsResult","COMMON_NAME");
		Column fqdn = new Column("ADSMSearchSIDsResult","FQDN");
		Column objectClass = new Column("ADSMSearchSIDsResult","OBJECT_CLASS");
		Column domainName = new Column("ADSMSearchSIDsResult", "DOMAIN_NAME");
		columnList.add(commonName);
		columnList.add(fqdn);
		columnList.add(objectClass);
		columnList.add(domainName);
		Criteria criteria = new Criteria( new Column("ADSMSearchSIDsResult","SEARCH_SID_ID"),searchSidId,0);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumns(columnList);
		tableModel = SecurityClientUtil.getTableNavigatorModel(selectQuery);
		// Shows the range from the start index through the total record count, so next() can walk
		// every matching row and not just one page.
		tableModel.showRange(tableModel.getStartIndex(), tableModel.getTotalRecordsCount());

		if (tableModel.getTotalRecordsCount() > 0)
		{
			data_available = true;
		}
		else
		{
			data_available = false;
		}

		return tableModel;
	}

	public JRDataSource getJRDataSource()
	{
		return this;
	}

	public Object getFieldValue(JRField jRField) throws JRException
	{
		String fieldname = jRField.getName();
		Object value = null;

		// When serial numbers are off, serialNo is looked up as an ordinary column like any other
		// field.
		if (fieldname.equalsIgnoreCase("serialNo"))
		{
			if(showSerialNo)
			{
				return (startingSerialNo)+"";
			}
		}

		value = getFieldValue(tableModel, fieldname, index);

		return value;
	}

	/**
	 * Finds the column whose name matches case-insensitively, then returns the value as cleaned
	 * text. It returns null when no column matches.
	 */
	public Object getFieldValue(TableNavigatorModel tm, String fieldname, int idx)
	{
		for(int i=0;i< tm.getColumnCount();i++)
		{
			String colname = tm.getColumnName(i);
			if(colname.equalsIgnoreCase(fieldname))
			{
				return ClientUtil.removeInvalidChars(tm.getValueAt(idx, i).toString());
			}
		}

		return null;
	}

	/**
	 * Advances the cursor and the serial counter together. With startingSerialNo 1, the first call
	 * reaches row 0 with serial 1, and the second reaches row 1 with serial 2.
	 */
	public boolean next() throws JRException
	{		
		index++;
		if(index != 0) {
			startingSerialNo++;
		}
		return (index < tableModel.getRowCount());		
	}

}

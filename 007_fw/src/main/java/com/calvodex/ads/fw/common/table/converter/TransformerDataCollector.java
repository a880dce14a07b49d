/*
 * Loads the transformer configuration for one transform ID from
 * ADSUIColumnTransformConfigurations. It stores the target class name, the method name and the
 * comma-separated default arguments. Subclasses call this constructor and then use the getters.
 * setTransFormerDefaultArguments is called from inside the constructor, so a subclass override of
 * it runs while the object is still being built.
 */
package com.calvodex.ads.fw.common.table.converter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.constants.ADSUITableConstants;

public class TransformerDataCollector
{
	private String className = null;
	private String methodName = null;
	protected Object[] transFormerDefaultArguments = null;
	protected TransformerDataCollector(Long transformId) throws BaseStatusCode
	{
		try
		{
			// Builds the criteria on the table's TRANSFORM_ID column; the value is the transform
			// ID passed in.
			Criteria criteria = new Criteria(Column.getColumn(ADSUITableConstants.ADSUITableNameConstants.ADSUICOLUMN_TRANSFORM_CONFIGURATIONS, "TRANSFORM_ID"), transformId,0);
			DataObject dataObject = DBHandler.getPersistenceLiteObject().get(ADSUITableConstants.ADSUITableNameConstants.ADSUICOLUMN_TRANSFORM_CONFIGURATIONS, criteria);

			// When no row matches, the class and method stay null, and RowDataTransformer then
			// returns values unchanged.
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(ADSUITableConstants.ADSUITableNameConstants.ADSUICOLUMN_TRANSFORM_CONFIGURATIONS);

				setClassName(row.get("CLASS").toString());
				setMethodName(row.get("METHOD").toString());

				if (row.get("DEFAULT_ARGS") != null)
				{
					// Splits on commas without trimming, so "T.A, T.B" yields " T.B" as its second
					// entry.
					setTransFormerDefaultArguments(row.get("DEFAULT_ARGS").toString().split(","));
				}

			}
		}
		catch (DataAccessException e)
		{
			// Any database access failure becomes status code 7430.
			throw BaseStatusCode.getBaseStatusCode(7430);
		}
	}
	public String getClassName()
	{
		return className;
	}
	protected void setClassName(String className)
	{
		this.className = className;
	}
	public String getMethodName()
	{
		return methodName;
	}
	protected void setMethodName(String methodName)
	{
		this.methodName = methodName;
	}
	public Object[] getTransFormerDefaultArguments()
	{
		return transFormerDefaultArguments;
	}
	protected void setTransFormerDefaultArguments(String[] transFormerDefaultArguments)
	{
		this.transFormerDefaultArguments = transFormerDefaultArguments;
	}
	/**
	 * Returns null for both a missing array and an empty one, so callers need to check only for
	 * null.
	 */
	public Object[] getArguments()
	{
		if ( transFormerDefaultArguments != null && transFormerDefaultArguments.length > 0 )
		{
			return transFormerDefaultArguments;
		}

		return null;
	}

}

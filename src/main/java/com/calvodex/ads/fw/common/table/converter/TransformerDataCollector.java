/*
 * Loads one transform configuration row by its ID and keeps the class name, method name and
 * default arguments that a converter uses. The constructor does the database read and calls the
 * overridable argument setter, so a subclass can convert the raw strings before any other code
 * sees them.
 */
package com.calvodex.ads.fw.common.table.converter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransformerDataCollector implements Serializable {

	private String className = null;
	private String methodName = null; // No I18N
	protected Object[] transFormerDefaultArguments = null;
	private static final Logger LOGGER = Logger.getLogger(TransformerDataCollector.class.getName());

	protected TransformerDataCollector(Long transformId) throws BaseStatusCode {
		try {
			// When no row matches, all three fields stay null and the object is still built.
			Criteria criteria = new Criteria(Column.getColumn("ADSUIColumnTransformConfigurations", "TRANSFORM_ID"), transformId, 0); //no i18n
			DataObject dataObject = DBHandler.getPersistenceLiteObject().get("ADSUIColumnTransformConfigurations", criteria); //No I18N
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("ADSUIColumnTransformConfigurations");

				this.setClassName(row.get("CLASS").toString()); //No I18N
				this.setMethodName(row.get("METHOD").toString()); //No I18N
				if (row.get("DEFAULT_ARGS") != null) //No I18N
				{
					// Split on commas without trimming, so "A.B, C.D" gives "A.B" and " C.D".
					this.setTransFormerDefaultArguments(row.get("DEFAULT_ARGS").toString().split(",")); //No I18N
				}
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception in TransformerDataCollector constructor ", e);
			// Database failures reach callers as a status code instead of a partly filled object.
			throw BaseStatusCode.getBaseStatusCode(7430);
		}
	}

	public String getClassName() {
		return className;
	}

	protected void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	protected void setMethodName(String methodName) {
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
	 * Null and empty arrays both give null, so callers need only a null check.
	 */
	public Object[] getArguments()
	{
		if (transFormerDefaultArguments != null)
		{
			if (transFormerDefaultArguments.length > 0)
			{
				return transFormerDefaultArguments;
			}
		}
		return null;
	}
}

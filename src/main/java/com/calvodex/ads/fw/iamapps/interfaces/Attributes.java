/*
 * Provides the shared lookup, add, delete and update logic for attribute-definition rows, with the
 * table chosen by a subclass through tableName. Read methods build Criteria on ATTRIB_ID,
 * ATTRIB_NAME, OBJECT_TYPE or IS_CUSTOM, fetch through the cached persistence layer and convert
 * the DataObject to JSON, logging any exception at INFO and returning null instead. The write
 * methods match only rows with IS_CUSTOM true, and delete and update let their exceptions reach
 * the caller.
 */
package com.calvodex.ads.fw.iamapps.interfaces;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.iamapps.IAMConstants;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Attributes implements AttributesInterface
{
	/**
	 * Every Criteria and fetch in this class names this table; it starts null, so a subclass has
	 * to assign it before any method is used.
	 */
	protected String		tableName					= null;
	protected Logger		logger						= Logger.getLogger(
			"ADSLogger");

	/**
	 * To get attributes with attribName(name of the attribute)
	 */
	@Override
	public JSONObject getAttributeDetails(String attribName, String objectType)
	{
		try
		{
			// Name and object type must both match, scoping the lookup to one object type; if
			// several rows still match, only the first becomes JSON.
			Criteria attribMatchCrit = new Criteria(
					Column.getColumn(this.tableName, "ATTRIB_NAME"),
					attribName, 0);
			attribMatchCrit = attribMatchCrit.and(new Criteria(
					Column.getColumn(this.tableName, "OBJECT_TYPE"), objectType,
					0));
			DataObject dataObj = CommonUtil.getCachedPersistence()
					.get(this.tableName, attribMatchCrit);
			return JSONUtil.getTableFirstRowAsJSON(dataObj, this.tableName);
		}
		catch (Exception e)
		{
			// Failures are logged rather than thrown, so callers must treat a null result as a
			// failed lookup.
			this.logger.log(Level.INFO, "", e);
			return null;
		}
	}

	/**
	 * To get attributes with attribID(ID of the attributes)
	 */
	@Override
	public JSONObject getAttributeDetails(Long attribId)
	{
		try
		{
			Criteria attribIDMatchCrit = new Criteria(
					Column.getColumn(this.tableName, "ATTRIB_ID"), attribId,
					0);
			DataObject dataObj = CommonUtil.getCachedPersistence()
					.get(this.tableName, attribIDMatchCrit);
			return JSONUtil.getTableFirstRowAsJSON(dataObj, this.tableName);
		}
		catch (Exception e)
		{
			this.logger.log(Level.INFO, "", e);
			return null;
		}
	}

	@Override
	public JSONObject getAttributeDetails(Long[] attribIds)
	{
		try
		{
			// One Criteria over the whole id array replaces a lookup per id, and the rows come
			// back as a JSONObject built with ATTRIB_ID as the key column rather than as an array.
			Criteria attribMatchCrit = new Criteria(
					Column.getColumn(this.tableName, "ATTRIB_ID"), attribIds,
					8);
			DataObject dataObj = CommonUtil.getCachedPersistence()
					.get(this.tableName, attribMatchCrit);
			JSONObject tableRows = JSONUtil.getTableDataAsJSON(dataObj,
					this.tableName, "ATTRIB_ID");
			return tableRows;
		}
		catch (Exception e)
		{
			this.logger.log(Level.INFO, "", e);
			return null;
		}
	}

	/**
	 * Get all the attribute details from the table
	 */
	@Override
	public JSONArray getAttributes()
	{
		try
		{
			// The cast tells the compiler which overload of get to call, and the null Criteria
			// sets no row filter.
			DataObject dataObj = CommonUtil.getCachedPersistence()
					.get(this.tableName, (Criteria) null);
			JSONArray tableRows = JSONUtil.getTableDataAsJSON(dataObj,
					this.tableName);
			return tableRows;
		}
		catch (Exception e)
		{
			this.logger.log(Level.INFO, "", e);
			return null;
		}
	}

	@Override
	public JSONArray getAttributes(String objectType)
	{
		try
		{
			Criteria attribMatchCrit = new Criteria(
					Column.getColumn(this.tableName, "OBJECT_TYPE"), objectType,
					0);
			DataObject dataObj = CommonUtil.getCachedPersistence()
					.get(this.tableName, attribMatchCrit);
			JSONArray tableRows = JSONUtil.getTableDataAsJSON(dataObj,
					this.tableName);
			return tableRows;
		}
		catch (Exception e)
		{
			this.logger.log(Level.INFO, "", e);
			return null;
		}
	}

	/**
	 * Get all the custom attributes which are not pre-defined
	 */
	@Override
	public JSONArray getCustomAttributes()
	{
		try
		{
			// Only rows flagged IS_CUSTOM true match, which leaves predefined attributes out.
			Criteria customAttMatchCrit = new Criteria(
					Column.getColumn(this.tableName, "IS_CUSTOM"), true,
					0);
			DataObject dataObj = CommonUtil.getCachedPersistence()
					.get(this.tableName, customAttMatchCrit);
			JSONArray tableRows = JSONUtil.getTableDataAsJSON(dataObj,
					this.tableName);
			return tableRows;
		}
		catch (Exception e)
		{
			this.logger.log(Level.INFO, "", e);
			return null;
		}
	}

	@Override
	public JSONArray getCustomAttributes(String objectType)
	{
		try
		{
			Criteria customAttMatchCrit = new Criteria(
					Column.getColumn(this.tableName, "OBJECT_TYPE"), objectType,
					0);
			customAttMatchCrit = customAttMatchCrit.and(new Criteria(
					Column.getColumn(this.tableName, "IS_CUSTOM"), true,
					0));
			DataObject dataObj = CommonUtil.getCachedPersistence()
					.get(this.tableName, customAttMatchCrit);
			JSONArray tableRows = JSONUtil.getTableDataAsJSON(dataObj,
					this.tableName);
			return tableRows;
		}
		catch (Exception e)
		{
			this.logger.log(Level.INFO, "", e);
			return null;
		}
	}

	@Override
	public Long addCustomAttribute(JSONObject attribProp)
	{
		try
		{
			if (attribProp == null)
				return null;
			// The flag is written into the caller's object before the duplicate check, so that
			// JSON carries IS_CUSTOM even when nothing is inserted.
			attribProp.put("IS_CUSTOM", "true");
			// A row that already matches on IAMConstants.ATTRIB_PRIMARY_COLUMNS makes this return
			// null instead of an id, the same result as a failed insert.
			if (CommonUtil.isRowExist(this.tableName,
					IAMConstants.ATTRIB_PRIMARY_COLUMNS, attribProp))
				return null;
			return (Long) CommonUtil.addJSONToTable(this.tableName, "ATTRIB_ID",
					attribProp);
		}
		catch (Exception e)
		{
			this.logger.log(Level.INFO, "", e);
			return null;
		}
	}

	@Override
	public void deleteCustomAttribute(Long attribId) throws Exception
	{
		// A null id is a no-op; otherwise exceptions from the delete reach the caller, unlike the
		// read methods.
		if (attribId == null)
			return;
		Criteria deleteAttrIdCrit = new Criteria(
				Column.getColumn(this.tableName, "ATTRIB_ID"), attribId,
				0);
		// With IS_CUSTOM true required, the id of a predefined attribute matches no row, so such
		// rows are not deleted here.
		deleteAttrIdCrit = deleteAttrIdCrit.and(new Criteria(
				Column.getColumn(this.tableName, "IS_CUSTOM"), true,
				0));
		CommonUtil.getPersistence().delete(deleteAttrIdCrit);
	}

	@Override
	public void updateCustomAttribute(JSONObject attribDetJSON)
			throws Exception
	{
		if (attribDetJSON == null)
			return;
		// Dropping IS_CUSTOM keeps the update from changing the flag itself; this edits the
		// caller's object in place.
		if (attribDetJSON.has("IS_CUSTOM"))
			attribDetJSON.remove("IS_CUSTOM");
		// JSONObject.get throws when ATTRIB_ID is absent, and the cast needs a Long value; either
		// failure propagates to the caller.
		Criteria updateAttrIdCrit = new Criteria(
				Column.getColumn(this.tableName, "ATTRIB_ID"),
				(Long) attribDetJSON.get("ATTRIB_ID"), 0);
		updateAttrIdCrit = updateAttrIdCrit
				.and(new Criteria(Column.getColumn(this.tableName, "IS_CUSTOM"),
						true, 0));
		DBUtil.updateRow(this.tableName, updateAttrIdCrit, attribDetJSON);
	}
}

/*
 * Holds one group of a template tab, split into a set number of columns, built either from an
 * ADSTemplateTabGroups row or from JSON. Both init paths record in hasColumnComponents whether any
 * column has a component. The group is written back either as JSON or as a new row followed by a
 * row for each column, and clone copies the column list deeply.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateTabGroup implements Cloneable 
{
	protected Long tabGroupId;
	public String groupName;
	protected LayoutDataProvider layoutDataProvider;
	protected String styleClasses;
	protected Boolean isSilentlyActive;
	protected int columns;
	public Long priority;
	public ArrayList<TemplateColumn> columnList = new ArrayList<TemplateColumn>();
	/**
	 * Becomes true when any loaded column has a component. In the JSON path it starts from the
	 * stored HAS_COLUMN_COMPONENTS value instead of false.
	 */
	protected boolean hasColumnComponents = Boolean.FALSE;
	
	public String getGroupName()
	{
		return this.groupName;
	}

	public Long getGroupId()
	{
		return this.tabGroupId;
	}

	public ResourceBundle getResourceBundle() throws Exception
	{
		return this.layoutDataProvider.getResourceBundle();
	}

	public ArrayList<TemplateColumn> getColumnList()
	{
		return this.columnList;
	}
	
	public void init(Template template,DataObject templateDO,Row tabGroupRow) throws Exception
	{
		this.layoutDataProvider = template.getLayoutDataProvider();
		this.tabGroupId      = (Long) tabGroupRow.get("TEMPLATE_TAB_GRP_ID");
		this.groupName       = (String) tabGroupRow.get("GROUP_NAME");
		this.styleClasses    = (String) tabGroupRow.get("STYLE_CLASSES");
		// COLUMNS sets how many columns the loop below builds, so the row must carry a value.
		this.columns         = (Integer) tabGroupRow.get("COLUMNS");
		this.priority        = (Long) tabGroupRow.get("PRIORITY");
		this.isSilentlyActive = (Boolean) tabGroupRow.get("IS_SILENTLY_ACTIVE");

		// Columns are numbered from 1. For COLUMNS = 3, columns 1, 2 and 3 are each loaded for
		// this group's id and added in that order.
		for(int i = 1; i <= this.columns; i++) 
		{
			TemplateColumn templateColumn = getTemplateColumn();
			
			templateColumn.init(template,templateDO,this.tabGroupId.longValue(),i);
			hasColumnComponents = hasColumnComponents || templateColumn.componentList.size() > 0 ;
			columnList.add(templateColumn);
		}
	}
	
	protected TemplateColumn getTemplateColumn() throws Exception
	{
		return new TemplateColumn();
	}
	
	/**
	 * Writes the group and each column's JSON under COLUMN_LIST. tabGroupId must be non-null
	 * because it is written through toString.
	 */
	public JSONObject toJSONObject() throws Exception
	{
		JSONObject group = new JSONObject();
		group.put("TEMPLATE_TAB_GRP_ID", this.tabGroupId.toString());
		group.put("GROUP_NAME", this.groupName);
		group.put("STYLE_CLASSES", this.styleClasses);
		group.put("COLUMNS", this.columns);
		group.put("PRIORITY",this.priority);
		group.put("IS_SILENTLY_ACTIVE", this.isSilentlyActive);
		group.put("HAS_COLUMN_COMPONENTS", this.hasColumnComponents);
		JSONArray columnArray = new JSONArray();

		for(TemplateColumn templateColumn : columnList)
		{
			columnArray.put(templateColumn.toJSONObject());
		}

		group.put("COLUMN_LIST", columnArray);

		return group;	
	}
	
	/**
	 * Priority is taken from the array position given by the caller, not from the JSON.
	 */
	public void init(Template template,JSONObject group, int priority)throws Exception 
	{
		this.layoutDataProvider = template.getLayoutDataProvider();
		// getInt throws when COLUMNS is absent or not a number, so that key is required, while the
		// other keys have defaults.
		this.columns        = group.getInt("COLUMNS");
		this.groupName      = group.optString("GROUP_NAME", null);
		this.priority       = (long)priority;
		this.isSilentlyActive = group.optBoolean("IS_SILENTLY_ACTIVE");
		this.tabGroupId     = group.optLong("TEMPLATE_TAB_GRP_ID");
		this.hasColumnComponents = group.optBoolean("HAS_COLUMN_COMPONENTS");

		// With no COLUMN_LIST the group keeps an empty column list, and hasColumnComponents keeps
		// the value read from the JSON.
		if(!group.has("COLUMN_LIST"))
			return ;


		JSONArray colsList = group.getJSONArray("COLUMN_LIST");

		for(int i = 0; i < colsList.length(); i++) 
		{
			JSONObject  columnObj      = colsList.getJSONObject(i);
			TemplateColumn templateColumn = getTemplateColumn();
			// Each column receives its array position i, starting at 0.
			templateColumn.init(template,columnObj,i);
			hasColumnComponents = hasColumnComponents || templateColumn.componentList.size() > 0 ;
			columnList.add(templateColumn);

		}
	}

	/**
	 * Adds the group as a new row under templateTabId, then one row set per column.
	 */
	public void addRow(Long templateId,Object templateTabId,WritableDataObject templateDO) throws Exception
	{
		Row groupRow = new Row("ADSTemplateTabGroups");
		groupRow.set("TEMPLATE_TAB_ID",templateTabId);		
		groupRow.set("GROUP_NAME",this.groupName);		
		groupRow.set("COLUMNS",this.columns);
		groupRow.set("PRIORITY",this.priority);
		groupRow.set("IS_SILENTLY_ACTIVE", this.isSilentlyActive);
		templateDO.addRow(groupRow);

		// Read back after addRow, so each column is linked to the id templateDO now holds for this
		// group.
		Object templateTabGroupId = groupRow.get("TEMPLATE_TAB_GRP_ID");

		for(TemplateColumn templateColumn:this.columnList)
		{
			templateColumn.addRow(templateId, templateTabGroupId, templateDO);
		}
		
	}

	/**
	 * Only the column list is rebuilt with cloned columns; the other fields are shared references
	 * copied by super.clone.
	 */
	@Override
	public TemplateTabGroup clone() throws CloneNotSupportedException
	{
		TemplateTabGroup clone = (TemplateTabGroup)super.clone();
		ArrayList<TemplateColumn> columnList = new ArrayList<TemplateColumn>();

		for(TemplateColumn column:this.columnList) 
		{
			columnList.add(column.clone());
		}

		clone.columnList  = columnList;

		return clone;
	}
}

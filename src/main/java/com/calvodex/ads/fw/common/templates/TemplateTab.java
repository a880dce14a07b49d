/*
 * Builds a tree of template tabs, each holding child tabs and groups of columns, from either
 * DataObject rows or a JSON object, and writes that tree back out as JSON or as new rows. The
 * row-based init walks ADSUITemplateVsTabs recursively through PARENT_TAB_ID. It then drops the
 * child tabs when none of them kept a group, leaves one selected child, and keeps only groups with
 * a column that has components. The JSON-based init rebuilds the same tree without any of that
 * filtering or selection. addRow writes each tab before its children and groups, so they can point
 * at its id, and clone copies the tab and group lists deeply.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateTab implements Cloneable
{
	protected Long templateTabId;
	public Long priority;
	public String tabName;
	protected LayoutDataProvider layoutDataProvider;
	protected String label;
	protected Boolean isRestricted;
	protected Boolean isSilentlyActive;
	protected Boolean isSelected;
	protected Boolean isExclusiveTab;
	protected Long exclusiveLhsTabID;
	protected String styleClasses;
	/**
	 * Starts empty for every instance; the row-based init may replace it with a fresh empty list
	 * when no child tab has groups.
	 */
	protected ArrayList<TemplateTab> childTabsList = new ArrayList<TemplateTab>();
	protected ArrayList<TemplateTabGroup> groupList = new ArrayList<TemplateTabGroup>();
	/**
	 * Id of the selected child tab. It is set by the row-based init only when child tabs are kept,
	 * and by the JSON init from SELECTED_TAB.
	 */
	protected Long selectedTab;

	public String getTabName()
	{
		return this.tabName;
	}

	public Long getTemplateId()
	{
		return this.templateTabId;
	}

	public ArrayList<TemplateTab> getChildTabsList()
	{
		return this.childTabsList;
	}

	public ArrayList<TemplateTabGroup> getGroupList()
	{
		return this.groupList;
	}

	public ResourceBundle getResourceBundle() throws Exception
	{
		return this.layoutDataProvider.getResourceBundle();
	}
	
	public void init(Template template, DataObject templateDO, Row templateTab) throws Exception
	{
		this.layoutDataProvider = template.getLayoutDataProvider();
		this.templateTabId   = (Long) templateTab.get("TEMPLATE_TAB_ID");
		this.tabName         = (String) templateTab.get("TAB_NAME");
		this.label           = (String) templateTab.get("LABEL");
		priority = (Long) templateTab.get("PRIORITY");
		this.isRestricted    = (Boolean) templateTab.get("IS_RESTRICTED");
		this.isSilentlyActive = (Boolean) templateTab.get("IS_SILENTLY_ACTIVE");
		this.isSelected      = (Boolean) templateTab.get("IS_SELECTED");
		this.isExclusiveTab  = (Boolean) templateTab.get("IS_EXCLUSIVE_TAB");
		this.exclusiveLhsTabID = (Long) templateTab.get("EXCLUSIVE_LHS_TAB_ID");
		this.styleClasses    = (String) templateTab.get("STYLE_CLASSES");

		// Each row whose PARENT_TAB_ID matches this tab's id becomes a child built by this same
		// init, so a child's whole subtree and groups are loaded before this tab's own groups.
		Iterator<Row> rows = templateDO.getRows("ADSUITemplateVsTabs",new Criteria(Column.getColumn("ADSUITemplateVsTabs", "PARENT_TAB_ID"),this.templateTabId,0));
		while(rows.hasNext())  //Child Tabs Loading
		{
			Row childTabRow = rows.next();		
			// The overridable factory is used instead of new, so a subclass that overrides
			// getTemplateTab also gets its own type for every child.
			TemplateTab childTab = getTemplateTab();
			childTab.init(template,templateDO,childTabRow);
			this.childTabsList.add(childTab);
		}

		// True once any child kept at least one group. For example, two children with empty group
		// lists leave it false, and both are then discarded.
		Boolean isChildTabHasElements = false;

		for (int i = 0; i < childTabsList.size(); i++) {
			TemplateTab childTab = childTabsList.get(i);
			if (childTab.groupList.size() != 0) {
				isChildTabHasElements = true;
				break;
			}
		}

		if(!isChildTabHasElements){
			this.childTabsList = new  ArrayList<TemplateTab>();
		}

		// Keeps the first child marked selected and clears the flag on every later child. For
		// children A(false), B(true), C(true), selectedTab becomes B's id and C is set to false.
		if (this.childTabsList.size() > 0) {
			this.selectedTab = null;
			Boolean hasSelectedTab = false;

			for (int i = 0; i < childTabsList.size(); i++) {
				TemplateTab childTab = childTabsList.get(i);
				if (childTab.isSelected && !hasSelectedTab) {
					this.selectedTab = childTab.templateTabId;
					hasSelectedTab   = true;
				}
				else if (hasSelectedTab) {
					childTab.isSelected = false;
				}
			}

			// With no child marked selected, the first child is selected, so a kept list always
			// ends with one selected child.
			if (this.selectedTab == null && childTabsList.size() != 0) {
				TemplateTab selectTab = childTabsList.get(0);
				selectTab.isSelected=true;
				this.selectedTab      = selectTab.templateTabId;
			}
		}

		// Groups are loaded only after the child tabs, and a group is kept only when at least one
		// of its columns has a component; a group with no columns is dropped too.
		Iterator<Row> tabGroups = templateDO.getRows("ADSTemplateTabGroups",new Criteria(Column.getColumn("ADSTemplateTabGroups", "TEMPLATE_TAB_ID"),this.templateTabId,0));
		while(tabGroups.hasNext()) 
		{
			Row  groupRow = tabGroups.next();
			TemplateTabGroup templateTabGroup = getTemplateTabGroup();
			templateTabGroup.init(template,templateDO,groupRow);
			Boolean hasComponents = false;

			// to show only tabgroups having entries, omitting the rest
			for(TemplateColumn templateColumn:templateTabGroup.columnList) 
			{
				if(templateColumn.componentList.size()>0) 
				{
					hasComponents = true;
					break;
				}
			}

			if(hasComponents)
				groupList.add(templateTabGroup);

		}
	}
	
	/**
	 * Factory for groups, overridable in the same way as getTemplateTab so subclasses can supply
	 * their own group type.
	 */
	protected TemplateTabGroup getTemplateTabGroup() throws Exception
	{
		return new TemplateTabGroup();
	}
	
	protected TemplateTab getTemplateTab() throws Exception
	{
		return new TemplateTab();
	}

	/**
	 * Serializes this tab and its subtree using the keys the JSON init reads back. templateTabId
	 * must be non-null because it is written through toString.
	 */
	public JSONObject toJSONObject()throws Exception 
	{
		JSONObject tab = new JSONObject();
		tab.put("TEMPLATE_TAB_ID", this.templateTabId.toString());
		tab.put("TAB_NAME", this.tabName);
		tab.put("LABEL", this.label);
		tab.put("PRIORITY", this.priority);
		tab.put("IS_RESTRICTED", this.isRestricted);
		tab.put("IS_SILENTLY_ACTIVE", this.isSilentlyActive);
		tab.put("IS_SELECTED", this.isSelected);
		tab.put("IS_EXCLUSIVE_TAB", this.isExclusiveTab);
		tab.put("EXCLUSIVE_LHS_TAB_ID", this.exclusiveLhsTabID);
		tab.put("STYLE_CLASSES", this.styleClasses);

		JSONArray childTabJsonArray = new JSONArray();
		for(TemplateTab templateTab:this.childTabsList) 
		{
			childTabJsonArray.put(templateTab.toJSONObject());
		}
		// CHILD_TABS is written only when there are children, while GROUPS is always written, even
		// as an empty array.
		if(childTabJsonArray.length() != 0) 
		{
			tab.put("CHILD_TABS", childTabJsonArray);
		}
		tab.put("SELECTED_TAB", this.selectedTab);

		JSONArray childGroupJsonArray = new JSONArray();
		for(TemplateTabGroup templateTabGroup:this.groupList) 
		{
			childGroupJsonArray.put(templateTabGroup.toJSONObject());
		}

		tab.put("GROUPS",childGroupJsonArray);

		return tab;
	}
	
	/**
	 * Rebuilds a tab from the JSON made by toJSONObject. Priority comes from the caller's position
	 * argument rather than the JSON, so children get 0, 1, 2 in array order. A missing
	 * TEMPLATE_TAB_ID or SELECTED_TAB becomes 0 through optLong, and a missing IS_SELECTED or
	 * EXCLUSIVE_LHS_TAB_ID leaves the field unchanged.
	 */
	public void init(Template template, JSONObject tab, int priority) throws Exception
	{
		this.layoutDataProvider          = template.getLayoutDataProvider();
		this.tabName 		 		= tab.optString("TAB_NAME");
		this.label           		= tab.optString("LABEL");
		this.isExclusiveTab  		= tab.optBoolean("IS_EXCLUSIVE_TAB");
		if(tab.has("EXCLUSIVE_LHS_TAB_ID"))
			this.exclusiveLhsTabID  = tab.optLong("EXCLUSIVE_LHS_TAB_ID"); // For Exclusive tabs
		this.styleClasses    		= tab.optString("STYLE_CLASSES");
		this.templateTabId          = tab.optLong("TEMPLATE_TAB_ID");		
		if(tab.has("IS_SELECTED"))
			this.isSelected             = tab.optBoolean("IS_SELECTED");
		this.isSilentlyActive       = tab.optBoolean("IS_SILENTLY_ACTIVE");
		this.isRestricted           = tab.optBoolean("IS_RESTRICTED");
		this.priority               = (long)priority;
		this.selectedTab            = tab.optLong("SELECTED_TAB");
		
		// Unlike the row-based init, children and groups are added as given, with no filtering on
		// groups or components and no change to selection.
		if(tab.has("CHILD_TABS")) 
		{
			JSONArray childTabArray = tab.getJSONArray("CHILD_TABS");

			for(int i = 0; i < childTabArray.length(); i++) 
			{
				JSONObject childTab    = childTabArray.getJSONObject(i);
				TemplateTab templateTab = getTemplateTab();
				templateTab.init(template,childTab,i);
				this.childTabsList.add(templateTab);
			}
		}
		if(tab.has("GROUPS")) 
		{
			JSONArray groups = tab.getJSONArray("GROUPS");

			for(int i = 0; i < groups.length(); i++) 
			{
				JSONObject group = groups.getJSONObject(i);
				TemplateTabGroup templateTabGroup = getTemplateTabGroup();
				templateTabGroup.init(template,group,i);
				this.groupList.add(templateTabGroup);
			}
		}
	}

	/**
	 * Adds this tab as a new ADSUITemplateVsTabs row under parentTabId, then recurses into child
	 * tabs and groups.
	 */
	public void addRow(Long templateId,WritableDataObject templateDO,Object parentTabId) throws Exception
	{
		Row tabRow = new Row("ADSUITemplateVsTabs");
		tabRow.set("TAB_NAME",this.tabName);
		tabRow.set("TEMPLATE_ID", templateId);
		tabRow.set("PARENT_TAB_ID", parentTabId);
		tabRow.set("IS_EXCLUSIVE_TAB", this.isExclusiveTab);
		tabRow.set("EXCLUSIVE_LHS_TAB_ID", this.exclusiveLhsTabID);
		// The label falls back to the tab name when none was set.
		tabRow.set("LABEL", this.label!=null? this.label : this.tabName);
		tabRow.set("STYLE_CLASSES", this.styleClasses);
		tabRow.set("IS_SILENTLY_ACTIVE", this.isSilentlyActive);
		tabRow.set("IS_RESTRICTED", this.isRestricted);
		tabRow.set("IS_SELECTED", this.isSelected);
		tabRow.set("PRIORITY", this.priority);

		templateDO.addRow(tabRow);

		// The id is read back only after the row has been added to templateDO, so children and
		// groups are linked to the id templateDO now holds for this row.
		Object templateTabId = tabRow.get("TEMPLATE_TAB_ID");
		
		for(TemplateTab templateTab:this.childTabsList) 
		{
			templateTab.addRow(templateId,templateDO,templateTabId);
		}

		for(TemplateTabGroup templateTabGroup:this.groupList) 
		{
			templateTabGroup.addRow(templateId,templateTabId,templateDO);
		}

	}

	/**
	 * super.clone copies field references, so only the child tab and group lists are rebuilt with
	 * their own clones; strings, flags and the layout data provider are shared with the original.
	 */
	@Override
	public TemplateTab clone() throws CloneNotSupportedException
	{
		TemplateTab clone = (TemplateTab)super.clone();
		ArrayList<TemplateTab> tabList = new ArrayList<TemplateTab>();

		for(TemplateTab templateTab:this.childTabsList) 
		{
			tabList.add(templateTab.clone());
		}

		clone.childTabsList = tabList;
		ArrayList<TemplateTabGroup> tabGroupList = new ArrayList<TemplateTabGroup>();

		for(TemplateTabGroup tabGroup:this.groupList) 
		{
			tabGroupList.add(tabGroup.clone());
		}
		clone.groupList = tabGroupList;
		
		return clone;
	}
}

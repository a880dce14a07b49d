/*
 * Describes one report column and is itself a Column, built from the table alias, column name and
 * alias of a source Column, which it also keeps in a final field. Around that identity it holds
 * display settings: sorting, grouping, selection, hidden and mandatory flags, a display key, a
 * data type and a filter type. These are set by the long constructor or by setters. toJSON turns
 * the settings into a flat key map, resolving the display key through a resource bundle. copyFrom
 * moves the settings from another instance onto this one.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Function;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.rules.Operator;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DBColumn extends Column
{
	
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Every constructor sets this field, and getOriginalColumn returns a clone of it rather than
	 * the stored object.
	 */
	private final Column column;
	private boolean sortable;
	private Long index;
	private boolean groupByAllowed;
	private boolean orderByAllowed;
	private boolean sortBy;
	/**
	 * Only groupSortAsc, sortAsc and isTimeZoneOffset start as true; any field not set here or by
	 * the chosen constructor stays false or null.
	 */
	private boolean groupSortBy = false;
	private boolean groupSortAsc = true;
	private boolean sortAsc = true;
	
	private boolean selected;
	private boolean isHidden;
	private boolean defaultSort;
	private String displayKey;
	private ColumnDataType dataType;
	private Integer filterType;
	private Long columnId;
	private boolean mandatory = false;
	private Operator aggFunction;
	private TimeZone zoneForDateAggregation;
	private String subaggrType ;
	private boolean isFormatEnabledForDateAggr = false;
	private boolean isTimeZoneOffset = true;
	private boolean customColumn = false;

	public boolean isTimeZoneOffset() {
		return isTimeZoneOffset;
	}

	public void setTimeZoneOffset(boolean timeZoneOffset) {
		isTimeZoneOffset = timeZoneOffset;
	}

	/**
	 * Copies the source's table alias, column name and alias into this Column and keeps the source
	 * itself; filterType, mandatory, aggFunction and the date-aggregation settings are left for
	 * setters.
	 */
	public DBColumn(Column column, Long columnId, Long index, boolean sortable, boolean groupByAllowed, boolean orderByAllowed, boolean sortBy,boolean sortAsc,boolean selected, boolean isHidden, String displayKey,ColumnDataType columnType)
	{
		super(column.getTableAlias(), column.getColumnName(),column.getColumnAlias());
		this.columnId = columnId;
		this.index = index;
		this.sortable = sortable;
		this.groupByAllowed = groupByAllowed;
		this.orderByAllowed = orderByAllowed;
		this.sortBy = sortBy;
		this.column = column;
		this.sortAsc=sortAsc;
		this.selected = selected;
		this.isHidden = isHidden;
		this.displayKey = displayKey;
		this.dataType =columnType;
	}

	/**
	 * Sets only the column identity, so every display flag keeps its default and dataType stays
	 * null, which affects toJSON.
	 */
	public DBColumn(Column column)
	{
		super(column.getTableAlias(), column.getColumnName(), column.getColumnAlias());
		this.column = column;
	}

	/**
	 * Splits the function's alias on '/' into a table alias and a column name, so the alias must
	 * contain a slash: 'Mailbox/Size' gives table 'Mailbox', column 'Size' and alias
	 * 'Mailbox/Size', while an alias with no slash throws ArrayIndexOutOfBoundsException. The
	 * function's name and arguments are then applied through createFunction.
	 */
	public DBColumn(Function column) {
		super(column.getColumnAlias().split("/")[0], column.getColumnAlias().split("/")[1], column.getColumnAlias());
		this.createFunction(column.getFunctionName(), column.getFunctionArguments());
		this.column =column;
	}

	public void setSubaggrType(String subaggrType){
		this.subaggrType = subaggrType;
	}

	@Deprecated
	public String getSubaggrType() {
		return subaggrType;
	}

	@Deprecated
	public void setIsFormatEnabledForDateAggr(boolean value){
		this.isFormatEnabledForDateAggr = value;
	}

	@Deprecated
	public boolean getIsFormatEnabledForDateAggr() {
		return isFormatEnabledForDateAggr;
	}

	public DBColumn(String table, String column, String columnAlias) {
		super(table, column, columnAlias);
		this.column = Column.getColumn(table, column, columnAlias);
	}
	
	/**
	 * Uses the column name as the alias as well, so ('Mailbox', 'Size') gets the alias 'Size'.
	 */
	public DBColumn(String table, String column) {
		super(table, column,column);
		this.column = Column.getColumn(table, column, column);
	}
	
	/**
	 * Returns this so calls can be chained; only the function's name and arguments are applied,
	 * and the column identity is left unchanged.
	 */
	public DBColumn setFunction(Function function) {
		
		this.createFunction(function.getFunctionName(), function.getFunctionArguments());
	    return this;
	}
	
	public boolean isSortable()
	{
		return this.sortable;
	}
	
	public void setSortable(boolean sortable)
	{
		this.sortable = sortable;
	}
	
	public Long getIndex()
	{
		return this.index;
	}

	public void setIndex(Long index)
	{
	    this.index = index;
	}
	
	public boolean isGroupByAllowed()
	{
		return this.groupByAllowed;
	}
	
	public void setGroupByAllowed(boolean groupByAllowed)
	{
		this.groupByAllowed = groupByAllowed;
	}
	
	public boolean isOrderByAllowed()
	{
		return this.orderByAllowed;
	}
	
	public void setOrderByAllowed(boolean orderByAllowed)
	{
		this.orderByAllowed = orderByAllowed;
	}
	
	public boolean isSortBy()
	{
		return this.sortBy;
	}
	
	public void setSortBy(boolean sortBy)
	{
		this.sortBy = sortBy;
	}
	
	public String getDisplayKey()
	{
		return this.displayKey;
	}
	
	public void setDisplayKey(String displayKey)
	{
		this.displayKey = displayKey;
	}
	
	public ColumnDataType getColumnDataType()
	{
		return this.dataType;
	}
	
	public void setDataType(ColumnDataType dataType)
	{
		this.dataType = dataType;
	}
	
	public boolean isSelected()
	{
		return this.selected;
	}
	
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
	
	public boolean isSortAsc()
	{
		return this.sortAsc;
	}
	
	public void setSortAsc(boolean sortAsc)
	{
		this.sortAsc = sortAsc;
	}
	
	
	public Long getColumnId()
	{
		return this.columnId;
	}

	public void setColumnId(Long columnId)
	{
	    this.columnId = columnId;
	}
	
	public boolean isHidden()
	{
		return this.isHidden;
	}
	
	public void setHidden(boolean isHidden)
	{
		this.isHidden = isHidden;
	}
	
	public boolean isGroupSortBy()
	{
		return this.groupSortBy;
	}
	
	public void setGroupSortBy(boolean groupSortBy)
	{
		this.groupSortBy = groupSortBy;
	}
	
	public boolean isGroupSortAsc()
	{
		return this.groupSortAsc;
	}
	
	public void setGroupSortAsc(boolean groupSortAsc)
	{
		this.groupSortAsc = groupSortAsc;
	}

	public boolean isMandatory() {
		return this.mandatory;
	}
	
	public void setMandatory(boolean isMandatory) {
		this.mandatory = isMandatory;
	}
	
	public void setAggFunction(Operator aggFunction) 
    {
        this.aggFunction = aggFunction;
    }

    public Operator getAggFunction() 
    {
        return this.aggFunction;
    }

	public void setZoneForDateAggregation(TimeZone timeZone)
	{
		this.zoneForDateAggregation = timeZone;
	}
	
	public TimeZone getZoneForDateAggregation()
	{
		return this.zoneForDateAggregation;
	}
	
	

	public Column getOriginalColumn() {
		return (Column) this.column.clone();
	}

	public boolean isDefaultSort() 
    {
        return this.defaultSort;
    }

    public void setDefaultSort(boolean defaultSort) 
    {
        this.defaultSort = defaultSort;
    }

	public void setFilterType(Integer filterType)
	{
		this.filterType = filterType;
	}
	
	public Integer getFilterType()
	{
		return this.filterType;
	}

	public void setCustom(boolean customColumn){
		this.customColumn = customColumn;
	}

	public boolean isCustom(){
		return this.customColumn;
	}
	
	/**
	 * True only when filterType is non-null and non-zero: null and 0 both mean not searchable,
	 * while 3 means searchable.
	 */
	public boolean isSearchable()
	{
		return (getFilterType() != null && getFilterType() != 0);
	}

	/**
	 * Several keys carry the same value under two names (SERVER_VALUE and COLUMN_ID,
	 * COLUMN_DISPLAY_NAME and CLIENT_VALUE, SORT and SORT_ENABLED, SORTED and IS_SORTED,
	 * IS_VISIBLE and VISIBLE), so each pair must be kept in step when either is changed.
	 */
	public JSONObject toJSON(ADSResourceBundle rb)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("SERVER_VALUE", this.getColumnId());
			json.put("COLUMN_NAME", this.getColumnName());
			json.put("TABLE_NAME", this.getTableAlias());
			json.put("COLUMN_ALIAS", this.getColumnAlias());
			json.put("COLUMN_INDEX", this.getIndex());
			json.put("COLUMN_DISPLAY_NAME", rb.getString(this.getDisplayKey()));
			json.put("CLIENT_VALUE", rb.getString(this.getDisplayKey()));
			json.put("COLUMN_ID", this.getColumnId());
			json.put("SORT", this.isSortable());
			json.put("SORT_ENABLED", this.isSortable());
			json.put("SORTED", this.isSortBy());
			json.put("IS_SORTED", this.isSortBy());
			json.put("SORT_ASC", this.isSortAsc());
			json.put("GROUP_SORTED", this.isGroupSortBy());
			json.put("GROUP_SORT_ASC", this.isGroupSortAsc());
			// A mandatory column counts as visible even when it is unselected, but a hidden column
			// never does: hidden=false, mandatory=true, selected=false gives VISIBLE true but
			// SELECTABLE false.
			json.put("IS_VISIBLE", !this.isHidden() && (this.isMandatory() || this.isSelected()));
			json.put("VISIBLE", !this.isHidden() && (this.isMandatory() || this.isSelected()));
			json.put("MANDATORY", this.isMandatory());
			json.put("SELECTABLE", !this.isHidden() && this.isSelected());
			json.put("FILTERABLE", this.isSearchable() && !this.isHidden());
			json.put("HIDDEN",this.isHidden());
			// For columns built without a data type, getColumnDataType() is null, so this line
			// throws. The catch logs the error, and the returned JSON holds only the keys put
			// before this point.
			json.put("COLUMN_TYPE", this.getColumnDataType().getColumnDataType());
			json.put("GROUP_BY_ALLOWED", this.isGroupByAllowed());
			json.put("FILTER_TYPE", this.getFilterType());
			json.put("SEARCHABLE", this.isSearchable());
			json.put("IS_CUSTOM", this.isCustom());
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error while convert column details to JSON", e);
		}
		return json;
	}
	
	/**
	 * Copies columnId and the display settings only. It does not copy the inherited table and
	 * column names, the wrapped source column, group sorting, defaultSort, the custom flag, the
	 * aggregation function or the date-aggregation settings.
	 */
	public void copyFrom(DBColumn column)
	{
		this.columnId = column.getColumnId();
		this.index = column.getIndex();
		this.sortable = column.isSortable();
		this.groupByAllowed = column.isGroupByAllowed();
		this.orderByAllowed = column.isOrderByAllowed();
		this.sortBy = column.isSortBy();
		this.sortAsc = column.isSortAsc();
		this.selected = column.isSelected();
		this.isHidden = column.isHidden();
		this.displayKey = column.getDisplayKey();
		this.mandatory = column.isMandatory();
		this.dataType = column.getColumnDataType();
		this.filterType = column.getFilterType();
	}
	
}

/*
 * Wraps one DOM element as a table row whose columns are stored as XML attributes. Reference
 * columns are encoded as colon-joined strings. setPK, setExtnFK and the four-argument
 * setExternalExtnFK store "alias:uniqueId:value", where the alias comes from ALIAS_SCHEMA_MAP
 * using the key "table:column", falling back to the key itself. The five-argument
 * setExternalExtnFK stores "table:column:uniqueId:value" without any alias lookup. setFK stores
 * "table:column:value" with no id. Child rows nest inside their parent element and inherit its
 * uniqueId.
 */
package com.calvodex.ads.fw.extensions.common.component.configuration;

import com.calvodex.ads.fw.extensions.common.ExtensionManager;

import java.util.Map;

import org.w3c.dom.Element;

public class ExtensionRow {
	private static final String SEPARATOR = ":";
	/**
	 * Read once when the class initialises; an exception here fails class initialisation, so
	 * ExtensionManager must be usable before the first row is created.
	 */
	private static final Map<String, String> ALIAS_SCHEMA_MAP = ExtensionManager.getManagerInstance().getAliasSchemaMap();

	private final Element rowElement;
	private final String uniqueId;
	private String uniqueValue = null;
	/**
	 * A per-row counter that starts at 0.
	 */
	private int increment;

	ExtensionRow(String uniqueId, Element element) {
		this.rowElement = element;
		this.uniqueId = uniqueId;
		this.increment = 0;
	}

	private String getAliasName(String name) {
		return ALIAS_SCHEMA_MAP.getOrDefault(name, name);
	}

	public String getUniqueValue() {
		return uniqueValue;
	}
	
	public int getIncrement() {
		// Post-increment: successive calls return 0, 1, 2 and so on.
		return increment++;
	}

	public void setUniqueValue(String uniqueValue) {
		this.uniqueValue = uniqueValue;
	}

	public void set(String columnName, String value) {
		rowElement.setAttribute(columnName, value);
	}

	public void setValueIfNotEmpty(String columnName, String value) {
		// Null and empty values both leave the attribute absent.
		if (value != null && !value.isEmpty()) {
			set(columnName, value);
		}
	}

	public void setPK(String columnName, String value) {
		// Uses the row's own element name as the table. For example, on a "Widget" row,
		// setPK("ID", "5") looks up "Widget:ID" and, if no alias is mapped, stores
		// "Widget:ID:<uniqueId>:5".
		this.setExtnFK(columnName, rowElement.getNodeName(), value);
	}

	public void setExtnId(String columnName) {
		// Stores the row's uniqueId as a plain value, without any prefix.
		this.set(columnName, uniqueId);
	}

	public void setExtnFK(String columnName, String foreignTableName, String value) {
		// The foreign column defaults to the same column name.
		this.setExtnFK(columnName, foreignTableName, columnName, value);
	}

	public void setExtnFK(String columnName, String foreignTableName, String foreignColumnName, String value) {
		this.setExternalExtnAliasFK(columnName, this.getAliasName(foreignTableName + SEPARATOR + foreignColumnName), uniqueId, value);
	}

	public void setExternalExtnFK(String columnName, String uniqueId, String foreignTableName, String value) {
		// Uses the passed uniqueId instead of the row's own, and builds the alias key from
		// foreignTableName and columnName.
		this.setExternalExtnAliasFK(columnName, this.getAliasName(foreignTableName + SEPARATOR + columnName), uniqueId, value);
	}

	// Stored as "alias:uniqueId:value"
	private void setExternalExtnAliasFK(String columnName, String aliasName, String uniqueId, String value) {
		this.set(columnName, aliasName + SEPARATOR + uniqueId + SEPARATOR + value);
	}

	public void setExternalExtnFK(String columnName, String uniqueId, String foreignTableName, String foreignColumnName,
			String value) {
		// Unlike the four-argument overload, this does no alias lookup and places the id after the
		// table and column.
		this.set(columnName, foreignTableName + SEPARATOR + foreignColumnName + SEPARATOR + uniqueId + SEPARATOR
				+ value);
	}

	public void setFK(String columnName, String foreignTableName, String value) {
		this.setFK(columnName, foreignTableName, columnName, value);
	}

	public void setFK(String columnName, String foreignTableName, String foreignColumnName, String value) {
		// There is no id segment: setFK("A", "T", "B", "7") stores "T:B:7".
		this.set(columnName, foreignTableName + SEPARATOR + foreignColumnName + SEPARATOR + value);
	}

	public String get(String columnName) {
		// An absent attribute returns an empty string, not null.
		return rowElement.getAttribute(columnName);
	}

	public ExtensionRow newChildRow(String tableName) {
		// The child element is nested inside this row, so getValue's document-wide tag search also
		// finds it. It shares this row's uniqueId.
		Element childElement = rowElement.getOwnerDocument().createElement(tableName);
		rowElement.appendChild(childElement);
		return new ExtensionRow(uniqueId, childElement);
	}
}

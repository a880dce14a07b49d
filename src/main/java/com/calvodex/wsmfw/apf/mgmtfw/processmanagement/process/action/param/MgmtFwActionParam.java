/*
 * Holds one action parameter definition read from the attributes of an XML element when it is
 * built, and exposes it through read-only getters. PARAM_ID, PARAM_NAME and PARAM_DISPLAY_NAME are
 * read directly, so a missing one becomes the empty string that DOM getAttribute returns. The
 * other text attributes become null when missing. The boolean flags are false unless the attribute
 * is present and parses as true.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.param;

import java.io.Serializable;

import org.w3c.dom.Element;

public class MgmtFwActionParam implements Serializable {

	private static final long serialVersionUID = 154565388021165806L;

	private String paramId;
	private String paramName;
	private String paramDisplayName;
	private String dataType;
	private String description;
	private String defaultValue;
	private String dataColumnName;
	private String transformerModel;
	private boolean mandatory;
	private boolean identityAttribute;
	private boolean closeWithQuotes;
	private boolean forOutput;
	private boolean includeSummaryView;
	private boolean nullable;
	private boolean onlyMacroReplacement;

	/**
	 * Takes every value from paramElement at construction time; no field changes afterwards, so
	 * instances can be shared from a cache.
	 */
	public MgmtFwActionParam(Element paramElement) {
		paramId = paramElement.getAttribute("PARAM_ID");
		paramName = paramElement.getAttribute("PARAM_NAME");
		paramDisplayName = paramElement.getAttribute("PARAM_DISPLAY_NAME");
		// hasAttribute tells an absent attribute apart from an empty one: absent gives null, while
		// DATA_TYPE="" keeps the empty string.
		dataType = paramElement.hasAttribute("DATA_TYPE") ? paramElement.getAttribute("DATA_TYPE") : null;
		description = paramElement.hasAttribute("DESCRIPTION") ? paramElement.getAttribute("DESCRIPTION") : null;
		defaultValue = paramElement.hasAttribute("DEFAULT_VALUE") ? paramElement.getAttribute("DEFAULT_VALUE") : null;
		dataColumnName = paramElement.hasAttribute("DATA_COLUMN_NAME") ? paramElement.getAttribute("DATA_COLUMN_NAME") : null;
		transformerModel = paramElement.hasAttribute("TRANSFORMER_MODEL") ? paramElement.getAttribute("TRANSFORMER_MODEL") : null;
		// Boolean.parseBoolean accepts "true" in any letter case, so "TRUE" gives true while "yes"
		// or "1" give false, the same result as a missing attribute.
		mandatory = paramElement.hasAttribute("MANDATORY") ? Boolean.parseBoolean(paramElement.getAttribute("MANDATORY")) : false;
		identityAttribute = paramElement.hasAttribute("IDENTITY_ATTRIBUTE") ? Boolean.parseBoolean(paramElement.getAttribute("IDENTITY_ATTRIBUTE")) : false;
		closeWithQuotes = paramElement.hasAttribute("CLOSE_WITH_QUOTES") ? Boolean.parseBoolean(paramElement.getAttribute("CLOSE_WITH_QUOTES")) : false;
		forOutput = paramElement.hasAttribute("FOR_OUTPUT") ? Boolean.parseBoolean(paramElement.getAttribute("FOR_OUTPUT")) : false;
		includeSummaryView = paramElement.hasAttribute("INCLUDE_SUMMARY_VIEW") ? Boolean.parseBoolean(paramElement.getAttribute("INCLUDE_SUMMARY_VIEW")) : false;
		nullable = paramElement.hasAttribute("NULLABLE") ? Boolean.parseBoolean(paramElement.getAttribute("NULLABLE")) : false;
		onlyMacroReplacement = paramElement.hasAttribute("ONLY_MACRO_REPLACEMENT") ? Boolean.parseBoolean(paramElement.getAttribute("ONLY_MACRO_REPLACEMENT")) : false;
	}

	public String getParamId() {
		return paramId;
	}

	public String getParamName() {
		return paramName;
	}

	public String getParamDisplayName() {
		return paramDisplayName;
	}

	public String getDataType() {
		return dataType;
	}

	public String getDescription() {
		return description;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDataColumnName() {
		return dataColumnName;
	}

	public String getTransformerModel() {
		return transformerModel;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public boolean isIdentityAttribute() {
		return identityAttribute;
	}

	public boolean isCloseWithQuotes() {
		return closeWithQuotes;
	}

	public boolean isForOutput() {
		return forOutput;
	}

	public boolean isIncludeSummaryView() {
		return includeSummaryView;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isOnlyMacroReplacement() {
		return onlyMacroReplacement;
	}

}

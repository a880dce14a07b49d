/*
 * Describes one field of a data-repository schema: its name, an optional alias, an index position,
 * a data type, a doc-value flag, a facet flag and a Lucene analyzer. Construction goes through the
 * validating setters, so a null name or an unsupported data type fails at once. Faceting starts
 * disabled. The four-argument constructor defaults the analyzer to KEYWORD_LOWERCASE, which
 * DRSchema treats as its fallback and leaves out of its per-field analyzer map.
 */
package com.calvodex.adap.dataengine.commons.datarepository;

import com.calvodex.adap.dataengine.commons.lucene.LuceneAnalyzer;

public class DRIndexField
{
	private String fieldName;
	private String fieldAliasName;
	private int index;
	private String dataType;
	private boolean hasDocValue;
	private boolean isFacetEnabled;
	private LuceneAnalyzer analyzer;
	public static final String DOC_SUFFIX = "_DOC";

	public DRIndexField(String name, int index, String dataType, boolean hasDocValue, LuceneAnalyzer analyzer)
	{
		// The setters are used instead of plain assignment so their checks apply: a null name or
		// an unknown data type throws IllegalArgumentException before the object can escape.
		setFieldName(name);
		setDataType(dataType);
		this.index = index;
		this.hasDocValue = hasDocValue;
		this.isFacetEnabled = false;
		this.analyzer = analyzer;
	}

	public DRIndexField(String name, int index, String dataType, boolean hasDocValue)
	{
		this(name, index, dataType, hasDocValue, LuceneAnalyzer.KEYWORD_LOWERCASE);
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public String getFieldAliasName()
	{
		return fieldAliasName;
	}

	public int getFieldIndex()
	{
		return index;
	}

	public void setFieldName(String fieldName)
	{
		if(fieldName == null) throw new IllegalArgumentException("IndexField.fieldName can't be null!");
		this.fieldName = fieldName;
	}

	public void setFieldAliasName(String fieldAliasName)
	{
		this.fieldAliasName = fieldAliasName;
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		// A data type is accepted only if DRFieldDataType.get resolves it to a non-null value; the
		// exception text includes the rejected string.
		if(DRFieldDataType.get(dataType) == null) throw new IllegalArgumentException("IndexField.dataType '"+dataType+"' not supported!");
		this.dataType = dataType;
	}

	public boolean hasDocValue()
	{
		return hasDocValue;
	}

	public void setHasDocValue(boolean hasDocValue)
	{
		this.hasDocValue = hasDocValue;
	}

	public boolean isFacetEnabled()
	{
		return isFacetEnabled;
	}

	public void setFacetEnabled(boolean isFacetEnabled)
	{
		this.isFacetEnabled = isFacetEnabled;
	}

	public LuceneAnalyzer getAnalyzer() {
		return analyzer;
	}
}

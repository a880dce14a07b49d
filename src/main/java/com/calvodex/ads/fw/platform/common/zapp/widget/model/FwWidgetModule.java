package com.calvodex.ads.fw.platform.common.zapp.widget.model;

import com.adventnet.persistence.Row;

import java.util.Objects;

/**
 * A place in the product where widgets can be shown (one FwWidgetModules row). Two objects for the
 * same module row are equal, so the module can key a map of changes.
 */
public class FwWidgetModule
{
	private final Long id;
	private final String name;
	private final String className;
	private final String displayName;

	public FwWidgetModule(Row moduleRow)
	{
		this.id = (Long) moduleRow.get("UNIQUE_ID");
		this.name = (String) moduleRow.get("NAME");
		// May be null; WidgetHandler.postAction then skips this module.
		this.className = (String) moduleRow.get("CLASS");
		this.displayName = (String) moduleRow.get("DISPLAY_NAME");
	}

	public Long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof FwWidgetModule))
		{
			return false;
		}
		FwWidgetModule other = (FwWidgetModule) o;
		// className and displayName are left out, so two reads of the same row stay equal as keys.
		// hashCode must use the same fields.
		return Objects.equals(id, other.id) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, name);
	}
}

/*
 * Holds one discovery request's parameters in final fields filled from an APFDiscInputBuilder. The
 * constructor is package-private, so instances come from APFDiscInputBuilder.build. The fields
 * keep the builder's references, so the list, map and Properties returned by the getters are the
 * very objects the caller supplied, and later changes to them show through.
 */
package com.calvodex.wsmfw.apf.discovery.input;

import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileWaitingMethod;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class APFDiscInput
{
	private final String refId;
	private final Long appConfigId;
	/**
	 * The director's list variant fills this and leaves appEntityIdVsAttributeIds null; the map
	 * variant does the reverse, and the stop variant sets neither.
	 */
	private final List<Long> appEntityIds;
	private final Map<Long, List<Long>> appEntityIdVsAttributeIds;
	private final String callbackClassName;
	private final Properties discoveryProperties;
	private final APFDiscProfileWaitingMethod discProfileWaitingMethod;
	private final String remark;
	private final boolean isForceStop;

	/**
	 * Reads every builder field at this moment; fields the builder never set arrive as null, and
	 * isForceStop as false.
	 */
	APFDiscInput(APFDiscInputBuilder builder)
	{
		this.refId = builder.getRefId();
		this.appConfigId = builder.getAppConfigId();
		this.appEntityIds = builder.getAppEntityIds();
		this.callbackClassName = builder.getCallbackClassName();
		this.discoveryProperties = builder.getDiscoveryProperties();
		this.discProfileWaitingMethod = builder.getDiscProfileWaitingMethod();
		this.appEntityIdVsAttributeIds = builder.getAppEntityIdVsAttributeIds();
		this.remark = builder.getRemark();
		this.isForceStop = builder.isForceStop();
	}

	public String getRefId()
	{
		return refId;
	}

	public Long getAppConfigId()
	{
		return appConfigId;
	}

	public List<Long> getAppEntityIds()
	{
		return appEntityIds;
	}

	public String getCallbackClassName()
	{
		return callbackClassName;
	}

	public Properties getDiscoveryProperties()
	{
		return discoveryProperties;
	}

	public APFDiscProfileWaitingMethod getDiscProfileWaitingMethod()
	{
		return discProfileWaitingMethod;
	}

	public Map<Long, List<Long>> getAppEntityIdVsAttributeIds()
	{
		return appEntityIdVsAttributeIds;
	}

	public String getRemark()
	{
		return remark;
	}

	public boolean isForceStop()
	{
		return isForceStop;
	}
}

/*
 * Mutable staging area for APFDiscInput. The constructor and setters are package-private, so
 * outside this package a builder comes from APFDiscInputDirector and can only be read through its
 * public getters or built. Each setter stores the given reference as is and returns this for
 * chaining.
 */
package com.calvodex.wsmfw.apf.discovery.input;

import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileWaitingMethod;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class APFDiscInputBuilder
{
	private String refId;
	private Long appConfigId;
	private List<Long> appEntityIds;
	private String callbackClassName;
	private Properties discoveryProperties;
	private APFDiscProfileWaitingMethod discProfileWaitingMethod;
	private Map<Long, List<Long>> appEntityIdVsAttributeIds;
	private String remark;
	private boolean isForceStop;

	/**
	 * Package-private; APFDiscInputDirector creates builders here after checking the required
	 * arguments.
	 */
	APFDiscInputBuilder()
	{
	}

	String getRefId()
	{
		return refId;
	}

	Long getAppConfigId()
	{
		return appConfigId;
	}

	List<Long> getAppEntityIds()
	{
		return appEntityIds;
	}

	String getCallbackClassName()
	{
		return callbackClassName;
	}

	Properties getDiscoveryProperties()
	{
		return discoveryProperties;
	}

	APFDiscProfileWaitingMethod getDiscProfileWaitingMethod()
	{
		return discProfileWaitingMethod;
	}

	Map<Long, List<Long>> getAppEntityIdVsAttributeIds()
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

	APFDiscInputBuilder setRefId(String refId)
	{
		this.refId = refId;
		return this;
	}

	APFDiscInputBuilder setAppConfigId(Long appConfigId)
	{
		this.appConfigId = appConfigId;
		return this;
	}

	APFDiscInputBuilder setAppEntityIds(List<Long> appEntityIds)
	{
		this.appEntityIds = appEntityIds;
		return this;
	}

	APFDiscInputBuilder setCallbackClassName(String callbackClassName)
	{
		this.callbackClassName = callbackClassName;
		return this;
	}

	APFDiscInputBuilder setDiscoveryProperties(Properties discoveryProperties)
	{
		this.discoveryProperties = discoveryProperties;
		return this;
	}

	APFDiscInputBuilder setDiscProfileWaitingMethod(APFDiscProfileWaitingMethod discProfileWaitingMethod)
	{
		this.discProfileWaitingMethod = discProfileWaitingMethod;
		return this;
	}

	APFDiscInputBuilder setAppEntityIdVsAttributeIds(Map<Long, List<Long>> appEntityIdVsAttributeIds)
	{
		this.appEntityIdVsAttributeIds = appEntityIdVsAttributeIds;
		return this;
	}

	APFDiscInputBuilder setRemark(String remark)
	{
		this.remark = remark;
		return this;
	}

	/**
	 * The director methods call neither setRemark nor this setter, so their inputs carry a null
	 * remark and a false force-stop flag unless code in this package sets them.
	 */
	APFDiscInputBuilder setIsForceStop(boolean isForceStop)
	{
		this.isForceStop = isForceStop;
		return this;
	}

	/**
	 * Each call makes a new APFDiscInput from the current fields, so two builds share the same
	 * list, map and Properties objects, and later setter calls do not alter inputs already built.
	 */
	public APFDiscInput build()
	{
		return new APFDiscInput(this);
	}
}

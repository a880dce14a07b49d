/*
 * Produces pre-filled discovery input builders: each static method passes its required arguments
 * to APFDiscUtil.validateIsEmpty and only then returns an APFDiscInputBuilder, on which the caller
 * invokes build(). The two initiate variants differ in how entities are given, either as a plain
 * id list or as a map from entity id to attribute ids. The stop variant takes only the reference
 * id, the app config id and the callback. callbackClassName is passed through unchecked in all
 * three.
 */
package com.calvodex.wsmfw.apf.discovery.input;

import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileWaitingMethod;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class APFDiscInputDirector
{
	/**
	 * List variant: sets appEntityIds and leaves appEntityIdVsAttributeIds null in the built
	 * input.
	 */
	public static com.calvodex.wsmfw.apf.discovery.input.APFDiscInputBuilder getDiscInitiateInputBuilder(String refId, long appConfigId, List<Long> appEntityIds, String callbackClassName, Properties discoveryProperties, APFDiscProfileWaitingMethod discProfileWaitingMethod) throws APFDiscException
	{
		// All checks run before any builder is created, in argument order.
		APFDiscUtil.validateIsEmpty(refId, "refId");
		APFDiscUtil.validateIsEmpty(appConfigId, "appConfigId");
		APFDiscUtil.validateIsEmpty(appEntityIds, "appEntityIds");
		APFDiscUtil.validateIsEmpty(discoveryProperties, "discoveryProperties");
		APFDiscUtil.validateIsEmpty(discProfileWaitingMethod, "discProfileWaitingMethod");

		return new APFDiscInputBuilder().setRefId(refId)
				.setAppConfigId(appConfigId)
				.setAppEntityIds(appEntityIds)
				.setCallbackClassName(callbackClassName)
				.setDiscoveryProperties(discoveryProperties)
				.setDiscProfileWaitingMethod(discProfileWaitingMethod);
	}

	public static APFDiscInputBuilder getDiscInitiateInputBuilder(String refId, long appConfigId, Map<Long, List<Long>> appEntityIdVsAttributeIds, String callbackClassName, Properties discoveryProperties, APFDiscProfileWaitingMethod discProfileWaitingMethod) throws APFDiscException
	{
		APFDiscUtil.validateIsEmpty(refId, "refId");
		APFDiscUtil.validateIsEmpty(appConfigId, "appConfigId");
		// The map is checked under the label appEntityIds, the same label the list variant uses
		// for its list.
		APFDiscUtil.validateIsEmpty(appEntityIdVsAttributeIds, "appEntityIds");
		APFDiscUtil.validateIsEmpty(discoveryProperties, "discoveryProperties");
		APFDiscUtil.validateIsEmpty(discProfileWaitingMethod, "discProfileWaitingMethod");

		return new APFDiscInputBuilder().setRefId(refId)
				.setAppConfigId(appConfigId)
				.setAppEntityIdVsAttributeIds(appEntityIdVsAttributeIds)
				.setCallbackClassName(callbackClassName)
				.setDiscoveryProperties(discoveryProperties)
				.setDiscProfileWaitingMethod(discProfileWaitingMethod);
	}

	/**
	 * Sets no entities, properties or waiting method, so those fields of the built input are null.
	 */
	public static com.calvodex.wsmfw.apf.discovery.input.APFDiscInputBuilder getDiscStopInputBuilder(String refId, long appConfigId, String callbackClassName) throws APFDiscException
	{
		APFDiscUtil.validateIsEmpty(refId, "refId");
		APFDiscUtil.validateIsEmpty(appConfigId, "appConfigId");
		return new APFDiscInputBuilder().setRefId(refId)
				.setAppConfigId(appConfigId)
				.setCallbackClassName(callbackClassName);
	}
}

/*
 * Static facade that forwards each call to a single APFDiscPropsInterface implementation, chosen
 * once when the class initializes. The choice depends on the product type reported at that moment.
 * SAS loads the SAS props class by name, and any other type loads the on-premise props class.
 */
package com.calvodex.wsmfw.apf.discovery.props;

import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;

import java.util.HashMap;
import java.util.Properties;

public class APFDiscProps
{
	/**
	 * Set in the static initializer. If getInstance throws, class initialization fails and every
	 * later use of APFDiscProps fails as well.
	 */
	private static final APFDiscPropsInterface DISC_PROPS_HANDLER = getInstance();

	public static void initialize(HashMap<String, String> defaultInputs) throws Exception
	{
		DISC_PROPS_HANDLER.initialize(defaultInputs);
	}

	public static void initialize(String currentUserId) throws Exception
	{
		DISC_PROPS_HANDLER.initialize(currentUserId);
	}

	public static void setProperties(Properties discProperties)
	{
		DISC_PROPS_HANDLER.setProperties(discProperties);
	}

	public static String getCurrentUserId()
	{
		return DISC_PROPS_HANDLER.getCurrentUserId();
	}

	public static String getCurrentUserId(HashMap<String, String> defaultInputs)
	{
		return DISC_PROPS_HANDLER.getCurrentUserId(defaultInputs);
	}

	public static void setCurrentUserId(HashMap<String, String> jobInputs)
	{
		DISC_PROPS_HANDLER.setCurrentUserId(jobInputs);
	}

	public static void setCurrentUserId(HashMap<String, String> jobInputs, String currentUserId)
	{
		DISC_PROPS_HANDLER.setCurrentUserId(jobInputs, currentUserId);
	}

	public static void checkUserId() throws APFException
	{
		DISC_PROPS_HANDLER.checkUserId();
	}

	private static APFDiscPropsInterface getInstance()
	{
		try
		{
			APFProductType moduleType = APFProductImplHandler.getProductType();
			Class<?> clazz = (moduleType == APFProductType.SAS)? Class.forName("com.calvodex.wsmfw.apf.discovery.sas.props.APFDiscSasProps"): Class.forName("com.calvodex.wsmfw.apf.discovery.onpremise.props.APFDiscOnPremProps");
			// Each implementation needs an accessible no-argument constructor. Loading by name
			// means this class holds no compile-time reference to either implementation.
			return (APFDiscPropsInterface) clazz.getDeclaredConstructor().newInstance();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}

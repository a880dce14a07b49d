/*
 * Implements APFDiscPropsInterface for on-premise discovery with bodies that neither store nor
 * read anything. The initialize, setter and check methods return without effect. Both
 * getCurrentUserId overloads return a fixed value whatever their arguments, and checkUserId never
 * throws.
 */
package com.calvodex.wsmfw.apf.discovery.onpremise.props;

import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.props.APFDiscPropsInterface;

import java.util.HashMap;
import java.util.Properties;

public class APFDiscOnPremProps implements APFDiscPropsInterface
{

	@Override
	public void initialize(HashMap<String, String> defaultInputs) throws Exception
	{

	}

	@Override
	public void initialize(String currentUserId) throws Exception
	{

	}

	@Override
	public void setProperties(Properties discProperties)
	{

	}

	@Override
	public String getCurrentUserId()
	{
		return "";
	}

	@Override
	public String getCurrentUserId(HashMap<String, String> defaultInputs)
	{
		return "";
	}

	@Override
	public void setCurrentUserId(HashMap<String, String> jobInputs)
	{

	}

	@Override
	public void setCurrentUserId(HashMap<String, String> jobInputs, String currentUserId)
	{

	}

	@Override
	public void checkUserId() throws APFException
	{

	}
}

/*
 * Helpers for directory distinguished names: pruning parent OUs from a list, sorting OU property
 * sets so the deepest OUs come first, and calling a named method reflectively.
 */
package com.adventnet.sym.adsm.common.server.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class NativeUtil 
{

	
	/**
	 * Removes the given OU and every parent DN obtained by stripping its leading RDNs from the list.
	 * 
	 * @param ou
	 * @param ouList
	 */
	public static void removeParentOus(String ou, ArrayList ouList)
	{
		// Each pass drops the leading RDN. For example, "OU=A,OU=B,DC=x" is removed, then
		// "OU=B,DC=x", then "DC=x".
		while(! StringUtils.isEmpty(ou))
		{
			ouList.remove(ou);
			ou = StringUtils.substringAfter(ou, ",");
		}
	}
	
	
	public static String getCNFromDN(String distinguishname)
	{
		
		return DirectoryObjectUtil.getNameFromDN(distinguishname);
	}

	public static ArrayList sortOUPropList(ArrayList ouPropsList,Properties ouDNVsProp)
	{
		return sortOUPropList(ouPropsList,ouDNVsProp,"linkedObjDN");
	}
	
	/**
	 * Takes each DN as the first element of the list under dnKey, skips empty DNs, and maps each
	 * DN to its properties when a map is given. An exception stops collection but keeps the DNs
	 * gathered so far.
	 */
	public static ArrayList sortOUPropList(ArrayList ouPropsList, Properties ouDNVsProp, String dnKey)
	{
		ArrayList sortArr=new ArrayList();
		
		try
		{
			for(Object o : ouPropsList)
			{
				Properties p=(Properties) o;
						
				String dn=(String)((ArrayList)p.get(dnKey)).get(0);
			if(!StringUtils.isEmpty(dn))	
			{
					sortArr.add(dn);
					if(ouDNVsProp != null)
					{
						ouDNVsProp.put(dn, p);
					}
			}
			}
		}
		catch (Exception e) {
			System.out.println(e);
		}
		
		// Deepest OUs (most "OU=" components) first
		Comparator c = Comparator.comparingInt((Object p) -> StringUtils.countMatches(p.toString(),"OU=")).reversed();
		sortArr.sort(c);
		return sortArr;
	}
	
	/**
	 * Argument types come from the runtime classes, so getMethod needs an exact public signature
	 * match. Primitive or supertype parameters will not match, and a null argument throws.
	 */
	public static Object callAnyListenerMethod(Object listener, String methodName, Object... args) throws Exception {
		Class[] argTypes = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			argTypes[i] = args[i].getClass();
		}

		Method method = listener.getClass().getMethod(methodName, argTypes);
		return method.invoke(listener, args);

	}
}

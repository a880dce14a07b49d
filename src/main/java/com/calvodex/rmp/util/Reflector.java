package com.calvodex.rmp.util;

import com.calvodex.rmp.common.LogWriter;
import java.lang.reflect.Method;
import java.util.logging.Level;

/**
 * Handles on the host product's methods that the add-on calls when it runs inside the directory
 * management product: delegation of domains, OUs and groups, system parameters and the licence
 * manager. They are looked up by name, so the add-on builds without the host. A handle whose
 * method the host does not have stays null.
 */
public class Reflector
{
	private static final String HELPDESK_UTIL = "com.adventnet.sym.adsm.common.server.util.HelpdeskUtil";
	private static final String LICENSE_MGR = "com.adventnet.sym.adsm.common.server.util.LicenseMgr";
	private static final String AUTH_OBJECT = "com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject";

	/** (Long loginId) : ArrayList of the domains delegated to the technician. */
	public static Method domainDelegationMethod;
	/** (String domain, Long loginId, String "group"|"organizationalUnit", String "INCLUDE"|"EXCLUDE") : ArrayList. */
	public static Method groupDelegationMethod;
	/** (String domain, Long loginId) : ArrayList of the OUs delegated to the technician. */
	public static Method oUDelegationMethod;
	/** (String domain, Long actionId, auth object) : HashMap of delegated OUs and their exclusions. */
	public static Method excludeOuDelegationMethod;
	/** (Long loginId) : Boolean, whether the technician is a user rather than a group. */
	public static Method directUserMethod;
	/** (Long loginId, Boolean isDirectUser) : Properties of the technician, with APPEND_GROUPS. */
	public static Method appendGroupMethod;
	/** (String name) : String value of a system parameter. */
	public static Method sysParamMethod;
	/** Reloads the host's licence details; invoked on {@link #getInstance}. */
	public static Method licenseMgr;
	/** The host's licence manager. */
	public static Object getInstance;

	/** Audit product handles: domain details, custom view columns and date format. */
	public static Method adapDomainDetailsMethod;
	public static Method adapGetColumnListMethod;
	public static Method adapFormatDateMethod;
	public static Object adapCustomViewAPIinstance;

	/**
	 * This runs once, when the class is first used. Without the integration every handle stays
	 * null, so callers check for null before invoking one.
	 */
	static
	{
		if (GeneralUtil.isRMPIntegratedToADMP())
		{
			domainDelegationMethod = find("com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler", "getAuthorizedDomainList", Long.class);
			oUDelegationMethod = find(HELPDESK_UTIL, "getOUList", String.class, Long.class);
			// The third parameter is the host's auth object class. When that class cannot be
			// loaded, the handle stays null.
			excludeOuDelegationMethod = find(HELPDESK_UTIL, "getDelegatedOUAndExcludeMapForAction", String.class, Long.class, load(AUTH_OBJECT));
			directUserMethod = find("com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler", "isDirectUser", Long.class);
			appendGroupMethod = find(HELPDESK_UTIL, "getUserConfigProps", Long.class, Boolean.class);
			sysParamMethod = find("com.adventnet.sym.adsm.security.server.ADSMPersUtil", "getSyMParameter", String.class);
			licenseMgr = find(LICENSE_MGR, "resetValues");
			try
			{
				// getInstance is called once here. Any failure leaves getInstance null and is
				// logged rather than thrown, so the class still initialises.
				Method instance = find(LICENSE_MGR, "getInstance");
				getInstance = instance != null ? instance.invoke(null) : null;
			}
			catch (Exception e)
			{
				LogWriter.general.log(Level.INFO, "Reflector: licence manager of the host not available", e);
			}
		}
	}

	/**
	 * Throwable is caught so that linkage errors of a missing or broken host class also give null,
	 * instead of failing the class's initialisation.
	 */
	private static Class<?> load(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	/**
	 * Only public methods are found, through getMethod. The result is null when the class, a
	 * parameter type or the method is missing; only a missing method is logged.
	 */
	private static Method find(String className, String methodName, Class<?>... parameterTypes)
	{
		try
		{
			Class<?> type = load(className);
			for (Class<?> parameterType : parameterTypes)
			{
				// A null type means load could not find that class, so the signature cannot match.
				if (parameterType == null)
				{
					return null;
				}
			}
			return type == null ? null : type.getMethod(methodName, parameterTypes);
		}
		catch (Exception e)
		{
			LogWriter.general.log(Level.INFO, "Reflector: " + className + "." + methodName + " not found in the host");
			return null;
		}
	}
}

/*
 * Runs Active Directory change and query searches through the CalvoDexADSADSync native library and
 * turns errors that native code records into Java exceptions. A static block loads the library and
 * then calls InitializeClassIDs before any other method can run. The public methods pass their
 * arguments straight into a private native method, together with a new ADSADErrorHandler. After
 * the native call returns, each one checks that handler, keyed by the DOMAIN_NAME entry of the
 * given Properties, and only then returns the native result. Cookie-based and USN-based change
 * searches each have overloads that default managedByAsDN and excludeSubTreeSearch to false.
 */
package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.common.ldap.ad.ADSADListener;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps the CalvoDexADSADSync native library. Each public call creates a fresh error handler,
 * lets the native code record into it, then checks it before the result is returned.
 */
public class ADSyncNativeHandler
{
	/**
	 * Shared by the static loader and every caller. It is the "ADSLogger" logger, not the
	 * "ADSyncLogger" used by the pool class.
	 */
	private static Logger logger=Logger.getLogger("ADSLogger");

	static
	{
		try
		{
			logger.log(Level.INFO,"ADSyncNativeHandler loadLibrary : CalvoDexADSADSync.dll");
			// The library must load before InitializeClassIDs, because that call is itself native.
			// On Windows this name maps to CalvoDexADSADSync.dll on java.library.path.
			System.loadLibrary("CalvoDexADSADSync");
			// Runs once per class load, right after the library is bound and before any caller can
			// reach the native search methods.
			InitializeClassIDs();
			logger.log(Level.INFO,"Calling Initialize classIDs from java in Static Block..");
		}
		catch(Exception e)
		{
			// A failure here is only printed. The class still loads, and the native methods are
			// then called without this setup having completed.
			e.printStackTrace();
		}

	}

	/**
	 * The cookie is an int array rather than an int, so native code can change its elements in
	 * place and the caller sees the new values.
	 */
	private static native Properties GetModifiedObjectsByCookie(Properties p,String searchString,ArrayList objectAttrib,int[] cookie,String dcName,ADSADListener listener,String baseDn,long searchPref,boolean managedByAsDN,ADSADErrorHandler errHdlr, boolean excludeSubTreeSearch);
	private static native Properties GetModifiedObjectsByUSN(Properties p,String searchString,ArrayList objectAttrib,String prevHighestUSN,String dcName, String invocationId,ADSADListener listener,String baseDn,boolean managedByAsDN,ADSADErrorHandler errHdlr, boolean excludeSubTreeSearch);
	private static native Properties GetQueryedObjects(Properties p,String searchString,ArrayList objectAttrib,String prevHighestUSN,String dcName, String invocationId,ADSADListener listener,String baseDn,boolean managedByAsDN,ADSADErrorHandler errHdlr);
	private static native void InitializeClassIDs();
	private static native void CleanupClassIDs();
	/**
	 * Every caller passes the DOMAIN_NAME value from its Properties, so the check is tied to the
	 * domain being searched.
	 */
	private static void handleError(ADSADErrorHandler errHdlr, Object objectName) throws Exception
	{
		errHdlr.checkForException(objectName);
	}

	/**
	 * Same as the ten-argument cookie search, with managedByAsDN and excludeSubTreeSearch both
	 * false.
	 */
	public static Properties getModifiedObjects(Properties p,String searchString,ArrayList objectAttrib,int[] cookie,String dcName,String baseDn,long searchPref,ADSADListener listener) throws Exception
	{

		return getModifiedObjects(p,searchString,objectAttrib,cookie,dcName,baseDn,searchPref,listener,false, false);
	}
	/**
	 * Only excludeSubTreeSearch is chosen by the caller; managedByAsDN is fixed to false.
	 */
	public static Properties getModifiedObjects(Properties p,String searchString,ArrayList objectAttrib,int[] cookie,String dcName,String baseDn,long searchPref,ADSADListener listener, boolean excludeSubTreeSearch) throws Exception
	{

		return getModifiedObjects(p,searchString,objectAttrib,cookie,dcName,baseDn,searchPref,listener,false, excludeSubTreeSearch);
	}
	public static Properties getModifiedObjects(Properties p,String searchString,ArrayList objectAttrib,int[] cookie,String dcName,String baseDn,long searchPref,ADSADListener listener,boolean managedByAsDN, boolean excludeSubTreeSearch) throws Exception
	{
		// A new handler on each call keeps errors recorded during one native search out of any
		// other call.
		ADSADErrorHandler errHdlr=new ADSADErrorHandler();
		Properties prop=GetModifiedObjectsByCookie(p,searchString,objectAttrib,cookie,dcName,listener,baseDn,searchPref,managedByAsDN,errHdlr,excludeSubTreeSearch);
		// The check runs after the native call has returned, so a recorded error is thrown instead
		// of handing back prop. The Properties p must be non-null, or this line throws a
		// NullPointerException.
		handleError(errHdlr, p.get("DOMAIN_NAME"));
		return prop;
	}

	/**
	 * USN-based variant: it takes prevHighestUSN and invocationId instead of a cookie and search
	 * preference, and defaults both flags to false.
	 */
	public static Properties getModifiedObjects(Properties p,String searchString,ArrayList objectAttrib,String prevHighestUSN,String dcName, String invocationId, String baseDn, ADSADListener listener) throws Exception
	{
		return getModifiedObjects( p,searchString,objectAttrib,prevHighestUSN,dcName, invocationId, baseDn, listener,false,false);
	}
	public static Properties getModifiedObjects(Properties p,String searchString,ArrayList objectAttrib,String prevHighestUSN,String dcName, String invocationId, String baseDn, ADSADListener listener, boolean excludeSubTreeSearch) throws Exception
	{
		return getModifiedObjects( p,searchString,objectAttrib,prevHighestUSN,dcName, invocationId, baseDn, listener,false, excludeSubTreeSearch);
	}
	public static Properties getModifiedObjects(Properties p,String searchString,ArrayList objectAttrib,String prevHighestUSN,String dcName, String invocationId, String baseDn, ADSADListener listener,boolean managedByAsDN, boolean excludeSubTreeSearch) throws Exception
	{
		ADSADErrorHandler errHdlr=new ADSADErrorHandler();
		Properties prop=GetModifiedObjectsByUSN(p,searchString,objectAttrib,prevHighestUSN,dcName, invocationId,listener,baseDn,managedByAsDN,errHdlr,excludeSubTreeSearch);
		handleError(errHdlr, p.get("DOMAIN_NAME"));
		return prop;
	}

	/**
	 * Query variant with no excludeSubTreeSearch argument. It uses the same create, call, check
	 * order as the change searches.
	 */
	public static Properties getQueryedObjects(Properties p,String searchString,ArrayList objectAttrib,String prevHighestUSN,String dcName, String invocationId,ADSADListener listener,String baseDn,boolean managedByAsDN) throws Exception
	{
		ADSADErrorHandler errHdlr=new ADSADErrorHandler();
		Properties prop=GetQueryedObjects(p,searchString,objectAttrib,prevHighestUSN,dcName, invocationId,listener,baseDn,managedByAsDN,errHdlr);
		handleError(errHdlr, p.get("DOMAIN_NAME"));
		return prop;
	}
}

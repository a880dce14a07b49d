package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADListener;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a wrapper class which interacts with the native AD sync functions
 * and notifies the listener while sync is in progress.
 */
public class ADSyncNativeHandler
{
	/**
	 * Shared with other classes through the named logger "ADSLogger".
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Runs once when the class is first used; every native call below depends on the library being
	 * loaded and the class IDs initialized here.
	 */
	static
	{
		try
		{
			// Library name is resolved by System.loadLibrary, which maps it to the
			// platform-specific file name on java.library.path.
			logger.log(Level.INFO, "ADSyncNativeHandler loadLibrary : CalvoDexADSADSync.dll");
			/*
			 * Loading the CalvoDexADSADSync.dll during class initialization
			 */
			System.loadLibrary("CalvoDexADSADSync");
			// Must follow loadLibrary, because it is itself a native method.
			InitializeClassIDs();
			logger.log(Level.INFO, "Calling Initialize classIDs from java in Static Block..");
		}
		catch (Exception e)
		{
			// Only Exception is caught; a missing library raises UnsatisfiedLinkError, an Error,
			// which escapes and fails class initialization.
			e.printStackTrace();
		}

	}

	// native method declarations

	/**
	 * Fetches the modified objects using the given cookie.
	 * 
	 * @param domainDetails
	 *            The properties which contains the domain details.
	 * @param searchString
	 *            The objects type in which search has to be performed.
	 * @param cookie
	 *            The cookies to be passed to ADS for synchronization.
	 * @param dcName
	 *            The name of the dc in which sync has to be performed.
	 * @param adsspListener
	 *            The listener which will get notified when search results are
	 *            returned.
	 * @param errHdlr
	 *            The instance of ADSADErrorHandler. This object handles the
	 *            error.
	 * 
	 * @return Returns Properties containing details about complete/incomplete
	 *         search.
	 */
	private static native Properties GetModifiedObjectsByCookie(Properties domainDetails, String searchString,
			ArrayList objectAttrib, int cookie[], String dcName, ADSADListener adsspListener, String baseDn,
			long searchSeq, ADSADErrorHandler errHdlr);

	/**
	 * Fetches the modified objects using the given USN.
	 * 
	 * @param domainDetails
	 *            The properties which contains the domain details.
	 * @param searchString
	 *            The objects type in which search has to be performed.
	 * @param prevHighestUSN
	 *            The usn value to be passed to ADS for synchronization.
	 * @param dcName
	 *            The name of the dc in which sync has to be performed.
	 * @param listener
	 *            The listener which will get notified when search results are
	 *            returned.
	 * @param errHdlr
	 *            The instance of ADSADErrorHandler. This object handles the
	 *            error.
	 * @return Returns Properties containing details about complete/incomplete
	 *         search.
	 */
	private static native Properties GetModifiedObjectsByUSN(Properties domainDetails, String searchString,
			ArrayList objectAttrib, String prevHighestUSN, String dcName, String invocationId, ADSADListener listener,
			String baseDn, ADSADErrorHandler errHdlr);

	private static native void InitializeClassIDs();

	private static native void CleanupClassIDs();

	/**
	 * Surfaces any error recorded by the native call as an exception, tagged with the domain name.
	 */
	private static void handleError(ADSADErrorHandler errHdlr, Object domainName) throws Exception
	{
		errHdlr.checkForException(domainName);
	}

	/**
	 * Cookie-based fetch; a fresh error handler is created per call so errors from earlier
	 * searches do not carry over.
	 */
	public static Properties getModifiedObjects(Properties domainDetails, String searchString, ArrayList objectAttrib,
			int[] cookie, String dcName, String baseDn, long searchSeq, ADSADListener listener) throws Exception
	{
		ADSADErrorHandler errHdlr = new ADSADErrorHandler();
		Properties prop = GetModifiedObjectsByCookie(domainDetails, searchString, objectAttrib, cookie, dcName,
				listener, baseDn, searchSeq, errHdlr);
		// Checked only after the native call returns, so rows may already have reached the
		// listener before the exception is thrown.
		handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
		return prop;
	}

	/**
	 * USN-based fetch; the USN is passed as a decimal string together with the DC invocation ID.
	 */
	public static Properties getModifiedObjects(Properties domainDetails, String searchString, ArrayList objectAttrib,
			String prevHighestUSN, String dcName, String invocationId, String baseDn, ADSADListener listener)
			throws Exception
	{
		ADSADErrorHandler errHdlr = new ADSADErrorHandler();
		Properties prop = GetModifiedObjectsByUSN(domainDetails, searchString, objectAttrib, prevHighestUSN, dcName,
				invocationId, listener, baseDn, errHdlr);
		handleError(errHdlr, domainDetails.get("DOMAIN_NAME"));
		return prop;
	}

}

/*
 * Loads one of two native managed libraries, chosen from an Exchange or Lync version string and
 * the .NET entries in the registry, and then has ADHandler set up the JNI class IDs for the
 * library that was loaded. A shared instance is reused while requests carry the version last
 * loaded; a different version drops that instance so a fresh one loads again, and a null version
 * gets an instance that loads nothing. Separate static tables hand out one lock object per
 * Exchange or Lync server name.
 */
package com.adventnet.sym.adsm.common.server;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

public class ExchangeMgmtHandler {

	private static ExchangeMgmtHandler exchHandler = null;
	/**
	 * Stays empty until a load succeeds, then holds the version used for that load.
	 */
	private static String loadedExchVersion = "";
	private static boolean isManagedDllLoaded = false;
	/**
	 * Static, so across all instances the Win8 library is loaded ahead of the older one at most
	 * once.
	 */
	private static boolean isWin8dllLoadedFirst = false;
	private boolean isJniClassesLoaded = false;
	private boolean isJniWin8ClassesLoaded =false;
	private boolean isWin8dllLoaded=false;
	private String MANAGED_LIBRARY_NAME = "ADSMManaged";
	private String MANAGED_LIBRARY_NAME_WIN8 = "ADSMManagedWin8";
	
	/**
	 * One lock object per server DNS name, kept for the life of the class.
	 */
	private static Hashtable exchangeServerVsSyncObject = new Hashtable();
	private static Hashtable lyncServerVsSyncObject = new Hashtable();
	
	/**
	 * The version is compared ignoring case: with "Version 14" loaded, a request for "Version 15"
	 * clears the instance and the loaded flag, and the new instance loads again; a matching
	 * version returns the existing instance.
	 */
	public static ExchangeMgmtHandler getInstance(String exchVersion) {
		if(exchVersion == null){
			return new ExchangeMgmtHandler(exchVersion);
		}
		synchronized(ExchangeMgmtHandler.class) {
			if(!loadedExchVersion.equals("") && !loadedExchVersion.equalsIgnoreCase(exchVersion)){
				exchHandler=null;
				isManagedDllLoaded = false;
			}
			if(exchHandler == null) {
				exchHandler = new ExchangeMgmtHandler(exchVersion);
			}
			return exchHandler;
		}
	}
	
	/**
	 * Sets up exactly one of the two class-ID sets, chosen by isWin8dllLoaded, and only when the
	 * library load succeeded.
	 */
	private ExchangeMgmtHandler(String exchVersion) {
		if(exchVersion != null){
			loadManagedDll(exchVersion);
			if(isManagedDllLoaded && !isJniClassesLoaded && !isWin8dllLoaded){
				ADHandler.InitializeClassIDsManaged();
				isJniClassesLoaded = true;	
			}
			if(isManagedDllLoaded && !isJniWin8ClassesLoaded && isWin8dllLoaded){
				ADHandler.InitializeClassIDsManagedWin8();
				isJniWin8ClassesLoaded = true;	
			}
		}		
	}
	
	/**
	 * A key containing DotNet_4 counts only as 4 even if it also holds 3 or 2. Version 15, Lync
	 * and Migration with 4 load the Win8 library; Version 8 or 14 loads the older library when 3
	 * or 2 is present, otherwise the Win8 one when 4 is present; anything else loads the older
	 * library. Wherever the older library is loaded, the Win8 one is loaded first if 4 is present
	 * and it hasn't been loaded that way before. A failed load leaves the loaded flag and version
	 * unchanged.
	 */
	private void loadManagedDll(String exchVersion){
		Properties dotNetRegValue = ADHandler.getDotNetFrameworkRegValue();
		try {
			Boolean hasDotNet4 = false;
			Boolean hasDotNet3 = false;
			Set keys = dotNetRegValue.keySet();
			for(String key : (Set<String>) keys) {

				if(key.contains("DotNet_4")) {
					hasDotNet4 = true;
				}else if(key.contains("DotNet_3") || key.contains("DotNet_2")){
					hasDotNet3 = true;
				} 
			}
			if(exchVersion.startsWith("Version 15") && hasDotNet4 ){
				System.loadLibrary(MANAGED_LIBRARY_NAME_WIN8);
				isWin8dllLoaded = true;
			}else if(((exchVersion.startsWith("Version 8") || exchVersion.startsWith("Version 14")))&& hasDotNet3){
				if(!isWin8dllLoadedFirst && hasDotNet4){
					System.loadLibrary(MANAGED_LIBRARY_NAME_WIN8);
					isWin8dllLoadedFirst = true;
				}
				System.loadLibrary(MANAGED_LIBRARY_NAME);
				isWin8dllLoaded = false;
			}else if(((exchVersion.startsWith("Version 8") || exchVersion.startsWith("Version 14")))&& hasDotNet4){
				System.loadLibrary(MANAGED_LIBRARY_NAME_WIN8);
				isWin8dllLoaded = true;				
			}else if(exchVersion.startsWith("Lync") && hasDotNet4 ){
				System.loadLibrary(MANAGED_LIBRARY_NAME_WIN8);
				isWin8dllLoaded = true;
			}else if(exchVersion.startsWith("Migration") && hasDotNet4 ){
				System.loadLibrary(MANAGED_LIBRARY_NAME_WIN8);
				isWin8dllLoaded = true;
			}else{
				if(!isWin8dllLoadedFirst && hasDotNet4){
					System.loadLibrary(MANAGED_LIBRARY_NAME_WIN8);
					isWin8dllLoadedFirst = true;
				}
				System.loadLibrary(MANAGED_LIBRARY_NAME);
				isWin8dllLoaded = false;
			}
			isManagedDllLoaded = true;
			loadedExchVersion = exchVersion;	
		} catch(UnsatisfiedLinkError e) {
			System.out.println("UnsatisfiedLinkError");	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public Boolean isManagedDllLoaded(){
		return isManagedDllLoaded;
	}
	
	/**
	 * Returns the same object for the same DNS name on every call, so callers synchronizing on it
	 * run work against one Exchange server one at a time.
	 */
	public Object getExchangeServerSyncObject(String serverDNS) {
		synchronized(exchangeServerVsSyncObject) {
			Object object = exchangeServerVsSyncObject.get(serverDNS);
			if(object == null) {
				object = new Object();
				exchangeServerVsSyncObject.put(serverDNS, object);
			}
			return object;
		}
	}
	
	/**
	 * Same per-server lock scheme as for Exchange, kept in its own table.
	 */
	public Object getLyncServerSyncObject(String serverDNS) {
		synchronized(lyncServerVsSyncObject) {
			Object object = lyncServerVsSyncObject.get(serverDNS);
			if(object == null) {
				object = new Object();
				lyncServerVsSyncObject.put(serverDNS, object);
			}
			return object;
		}
	}
	/**
	 * Tells which library this instance loaded, true for the Win8 one.
	 */
	public Boolean isWin8dllLoaded(){
		return isWin8dllLoaded ;
	}
}

/*
 * Exposes group-policy operations by wrapping private native methods in public static methods that
 * share one calling pattern. Each wrapper turns a domain name and login id into connection
 * Properties through getDomainDetails, which forwards to ADHandler. It then creates a fresh
 * NativeError, passes both to the native call, and calls handleError, which can throw. Listener
 * variants stream rows into a caller's NativeListener and usually copy the domain's error onto it
 * first; returning variants return the native result only after handleError. Several wrappers test
 * isManagedDllLoaded first, mostly fall back to a message key, and print exceptions instead of
 * propagating them.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Declares no fields, and every member is static. Each call builds its own NativeError and domain
 * Properties, so no state held by this class carries from one call to the next.
 */
public class ADHandlerGPO {
  static {
        // Runs once when the class is loaded, before any wrapper can reach a native method. A
        // failure is only printed, so the class still finishes loading and later calls go ahead
        // without that setup.
        try {ADHandler.createNewInstance();}
        catch(Exception ex)
        {ex.printStackTrace();}
    }

    //native methods related to GPO Management
    private static Properties getDomainDetails(String domainName,Long loginId) throws Exception{
        // Fixes the location argument to null, so every wrapper in this class resolves domain
        // details without a current location.
        return ADHandler.getDomainDetails(domainName,loginId,null);
    }
    private static Properties getDomainDetails(String domainName,Long loginId, String curLocaton) throws Exception{
        // Forwards the location string unchanged; only the null-passing overload above is called
        // by the wrappers shown here.
        return ADHandler.getDomainDetails(domainName,loginId,curLocaton);
    }
     private static void handleError(NativeError errHdlr,Object objectName) throws Exception {
        // The second argument names the object in any error raised. Most wrappers pass the domain
        // name, while renameGPO and setGPOProperties pass the GPO DN, so their failures are
        // reported against the GPO instead.
        ADHandler.handleError(errHdlr, objectName);
     }
     /**
      * Like every native method here, it takes the resolved domain Properties rather than the
      * domain name, with the NativeError as its last argument. The Java wrapper reads that
      * NativeError once the call returns.
      */
     private static native void GetUnusedGPOs(Properties domainDetails, ArrayList attributeList,
                                                     NativeListener listener, NativeError errHdlr);
     public static void getUnusedGPOs(String domainName, Long loginId, ArrayList attributeList,
                                             NativeListener listener) throws Exception {
           // A new NativeError per call keeps an error recorded by an earlier call from being
           // reported again here.
           NativeError errHdlr = new NativeError();
           // Domain resolution comes before the native call, so any exception it throws leaves the
           // method before native code runs or the listener is touched.
           Properties domainDetails = getDomainDetails(domainName, loginId);
           GetUnusedGPOs(domainDetails, attributeList, listener, errHdlr);
           // Copies the error recorded under this domain name onto the listener before handleError
           // runs. If handleError then throws, the listener still holds the error text for whoever
           // reads its results.
           listener.setNativeError(domainName,errHdlr.getError(domainName));
           // Called last so that all rows and the error have already reached the listener before
           // any exception leaves the method.
           handleError(errHdlr,domainName);
    }

    private static native void GetDomainLinkedGPOs(Properties domainDetails, ArrayList attributeList,
                                                     NativeListener listener, NativeError errHdlr);
     /**
      * Like getUnusedGPOs, the listener's error is recorded after the native call, before
      * handleError runs.
      */
     public static void getDomainLinkedGPOs(String domainName, Long loginId, ArrayList attributeList,
                                             NativeListener listener) throws Exception {
           NativeError errHdlr = new NativeError();
           Properties domainDetails = getDomainDetails(domainName, loginId);
           // Rows go to the listener; this call returns nothing, so the listener is the only place
           // results come back.
           GetDomainLinkedGPOs(domainDetails, attributeList, listener, errHdlr);
           listener.setNativeError(domainName,errHdlr.getError(domainName));
           handleError(errHdlr,domainName);
    }
    
     private static native void GetOULinkedGPOs(Properties domainDetails, ArrayList attributeList,
                                                     NativeListener listener, NativeError errHdlr);
     /**
      * Same pattern as getDomainLinkedGPOs: the listener's error is set before handleError.
      */
     public static void getOULinkedGPOs(String domainName, Long loginId, ArrayList attributeList,
                                             NativeListener listener) throws Exception {
           NativeError errHdlr = new NativeError();
           Properties domainDetails = getDomainDetails(domainName, loginId);
           // Uses the same four native arguments as the domain-linked and site-linked calls; only
           // the native entry point differs.
           GetOULinkedGPOs(domainDetails, attributeList, listener, errHdlr);
           listener.setNativeError(domainName,errHdlr.getError(domainName));
           handleError(errHdlr,domainName);
    }
     private static native void GetSiteLinkedGPOs(Properties domainDetails, ArrayList attributeList,
                                                     NativeListener listener, NativeError errHdlr);
     /**
      * Same pattern as getDomainLinkedGPOs: the listener's error is set before handleError.
      */
     public static void getSiteLinkedGPOs(String domainName, Long loginId, ArrayList attributeList,
                                             NativeListener listener) throws Exception {
           NativeError errHdlr = new NativeError();
           Properties domainDetails = getDomainDetails(domainName, loginId);
           // Domain details, attribute list, listener and error holder are passed in the same
           // order as the other linked-GPO lookups.
           GetSiteLinkedGPOs(domainDetails, attributeList, listener, errHdlr);
           listener.setNativeError(domainName,errHdlr.getError(domainName));
           handleError(errHdlr,domainName);
    }
     private static native void GetLinkedGPOs(Properties domainDetails, ArrayList attributeList, ArrayList ouSitesList, 
                                                     NativeListener listener, NativeError errHdlr);
     /**
      * Like getDomainLinkedGPOs, but with an extra caller-supplied ouSitesList that goes to native
      * code alongside the attribute list.
      */
     public static void getLinkedGPOs(String domainName, Long loginId, ArrayList attributeList, ArrayList ouSitesList,
                                                     NativeListener listener) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName, loginId);
            // ouSitesList sits between attributeList and listener, matching the native parameter
            // order; it is passed unchanged.
            GetLinkedGPOs(domainDetails, attributeList, ouSitesList, listener, errHdlr);
            listener.setNativeError(domainName,errHdlr.getError(domainName));
            handleError(errHdlr,domainName);
     }
     private static native void GetGPOBlockedInheritanceContainers(Properties domainDetails, ArrayList attributeList,
                                                     NativeListener listener, NativeError errHdlr);
     /**
      * Blocked-inheritance containers are reported through the listener. The listener's error is
      * set before handleError.
      */
     public static void getGPOBlockedInheritanceContainers(String domainName, Long loginId, ArrayList attributeList,
                                                     NativeListener listener) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName, loginId);
            // The error copy and handleError below follow the native call, so a failure still
            // leaves whatever rows were already delivered in the listener.
            GetGPOBlockedInheritanceContainers(domainDetails, attributeList,listener, errHdlr);
            listener.setNativeError(domainName,errHdlr.getError(domainName));
            handleError(errHdlr,domainName);
    }
     private static native void GetGPOsWithListener(Properties domainDetails, String searchQuery, ArrayList attributeList,
                                                     NativeListener listener, NativeError errHdlr);
     /**
      * Differs from getGPOsWithoutListener by streaming matches into the listener instead of
      * returning a list, and by copying the domain's error onto that listener.
      */
     public static void getGPOsWithListener(String domainName, Long loginId, String searchQuery,
                                           ArrayList attributeList, NativeListener listener) throws Exception
     {
         NativeError errHdlr = new NativeError();
         Properties domainDetails = getDomainDetails(domainName, loginId);
         // searchQuery goes to native code exactly as given; unlike the DN-taking lookups further
         // down, no escaping is applied here.
         GetGPOsWithListener(domainDetails, searchQuery, attributeList, listener, errHdlr);
         listener.setNativeError(domainName,errHdlr.getError(domainName));
         handleError(errHdlr,domainName);
     }
     private static native ArrayList GetGPOsWithoutListener(Properties domainDetails, String searchQuery,
                                                     ArrayList attributeList, NativeError errHdlr);
     /**
      * Returns the native list only after handleError passes, so a native failure throws instead
      * of returning.
      */
     public static ArrayList getGPOsWithoutListener(String domainName, Long loginId,
                                                     String searchQuery, ArrayList attributeList) throws Exception
     {
         NativeError errHdlr = new NativeError();
         Properties domainDetails = getDomainDetails(domainName, loginId);
         // No listener exists in this path, so the error is not copied anywhere; handleError is
         // the only way a failure is reported.
         ArrayList gpoList = GetGPOsWithoutListener(domainDetails, searchQuery, attributeList, errHdlr);
         handleError(errHdlr,domainName);
         return gpoList;
     }
    private static native ArrayList GetWMIFilters(Properties domainDetails, NativeError errHdlr);
    /**
     * Takes loginId before domainName, the reverse of most wrappers here, so callers must watch
     * argument order. The filter list is returned only if handleError does not throw.
     */
    public static ArrayList getWMIFilters(Long loginId,String domainName) throws Exception {
           NativeError errHdlr = new NativeError();
           Properties domainDetails = getDomainDetails(domainName, loginId);
           ArrayList wmiFilters = GetWMIFilters(domainDetails,errHdlr);
           handleError(errHdlr,domainName);
           return wmiFilters;
    }
     private static native Properties GetAppliedWMIFilter(String gpoDN,Properties domainDetails, NativeError errHdlr);
     /**
      * Takes gpoDN first and loginId before domainName. The DN is passed unescaped, unlike
      * getGPOLinkedOUs, so callers supply it in the form native code expects.
      */
     public static Properties getAppliedWMIFilter(String gpoDN,Long loginId,String domainName) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName, loginId);
            Properties wmiFilter = GetAppliedWMIFilter(gpoDN,domainDetails,errHdlr);
            handleError(errHdlr,domainName);
            return wmiFilter;
     }
     private static native void SetWMIFilter(String gpoDN,Properties wmiFilterProps, Properties domainDetails, NativeError errHdlr);
     /**
      * Returns nothing; a normal return means handleError found nothing to raise for this domain.
      */
     public static void setWMIFilter(String gpoDN,Properties wmiFilterProps,Long loginId,String domainName) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName, loginId);
            SetWMIFilter(gpoDN,wmiFilterProps,domainDetails,errHdlr);
            handleError(errHdlr,domainName);
     }
    private static native Properties SetObjectPermissions(String gpoDN,ArrayList trusteesList, Properties domainDetails, NativeError errHdlr);
    /**
     * Takes domainName before loginId, the reverse of getWMIFilters, and returns the Properties
     * produced by native code once handleError passes.
     */
    public static Properties setObjectPermissions(String gpoDN,ArrayList trusteesList,String domainName,Long loginId) throws Exception {
          NativeError errHdlr = new NativeError();
          Properties domainDetails = getDomainDetails(domainName, loginId);
          Properties nativeDOResult = SetObjectPermissions(gpoDN,trusteesList,domainDetails,errHdlr);
          handleError(errHdlr,domainName);
          return nativeDOResult;
    }
	private static native boolean SetSDDLPermissions(Properties aceProp,NativeListener listener,
															Properties domainDetails, NativeError errHdlr);
    /**
     * This public method has the same name as the private native one; Java separates the overloads
     * by the third and fourth parameter types, String and Long here versus Properties and
     * NativeError. The listener gets rows but no copied error.
     */
    public static boolean SetSDDLPermissions(Properties aceProp, NativeListener listener, 
													String domainName, Long loginId) throws Exception {
          NativeError errHdlr = new NativeError();
          Properties domainDetails = getDomainDetails(domainName, loginId);
          boolean result = SetSDDLPermissions(aceProp, listener, domainDetails, errHdlr);
          handleError(errHdlr,domainName);
          return result;
    }
    private static native Properties SaveGPOPermissions(String gpoDN,ArrayList modifiedTrustees, ArrayList additional,
                                                        Properties domainDetails, NativeError errHdlr);
    /**
     * Returns null when isManagedDllLoaded is false or when any exception is thrown, including one
     * from handleError after the native call has already assigned resultProps, because the catch
     * block prints it and control falls through to the return.
     */
    public static Properties saveGPOPermissions(String gpoDN,ArrayList modifiedTrustees, ArrayList additional,String domainName,Long loginId) throws Exception{
         Properties resultProps = null;
         try {
	     // The check is made before domain resolution, so when it is false no directory work
	     // happens and resultProps stays null.
	     if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded()) {
		       NativeError errHdlr = new NativeError();
		       Properties domainDetails = getDomainDetails(domainName, loginId);
		       resultProps = SaveGPOPermissions(gpoDN,modifiedTrustees,additional,domainDetails,errHdlr);
		       handleError(errHdlr,domainName);
	     }
	  }
	  catch(Exception ex){
		  // Printing here also absorbs the exception handleError raises, so callers learn of a
		  // native failure only if resultProps is still null.
		  ex.printStackTrace();
		  }
          return resultProps;
   }

     private static native void GetGPOsWithScript(Properties domainDetails, ArrayList attributeList, NativeListener listener, NativeError errHdlr);
     /**
      * Unlike getUnusedGPOs, this does not copy the error onto the listener; a failure is reported
      * only by the exception from handleError.
      */
     public static void getGPOsWithScript(String domainName,Long loginId,ArrayList attributeList,NativeListener listener) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            GetGPOsWithScript(domainDetails,attributeList,listener,errHdlr);
            handleError(errHdlr,domainName);
    }
    
     private static native void GetGPOVersionComp(Properties domainDetails, ArrayList attributeList, 
                                                     ArrayList domainControlers, ArrayList distinguishedNames,
                                                     NativeListener listener, NativeError errHdlr);
     /**
      * The caller supplies the domain controllers and distinguished names to compare; both lists
      * go to native code unchanged, after the attribute list.
      */
     public static void getGPOVersionComp(String domainName,Long loginId,ArrayList attributeList, 
                                                     ArrayList domainControlers, ArrayList distinguishedNames,
                                                     NativeListener listener) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            // No error is copied onto the listener here, so a caller that reads only the listener
            // sees no sign of a failure before handleError throws.
            GetGPOVersionComp(domainDetails,attributeList, domainControlers, distinguishedNames, listener,errHdlr);
            handleError(errHdlr,domainName);
    }
    
    private static native void GetGPOLinkedOUs(Properties domainDetails, String distinguishedName, ArrayList attrB,
                                                NativeListener listener, NativeError errHdlr);
    /**
     * The caller passes the DN as is; this method escapes it with CommonUtil.escapeDN before
     * native code sees it.
     */
    public static void getGPOLinkedOUs(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            // Escaping happens here rather than in the caller, so passing an already escaped DN
            // would escape it a second time.
            GetGPOLinkedOUs(domainDetails,CommonUtil.escapeDN(distinguishedName),attrB, listener,errHdlr);
            listener.setNativeError(domainName,errHdlr.getError(domainName));
            handleError(errHdlr,domainName);
    }
    private static native void GetGPOBlockedInheritanceOUs(Properties domainDetails,
                                                            String distinguishedName,
                                                            ArrayList attrB,
                                                            NativeListener listener,NativeError errHdlr);
    /**
     * Same flow as getGPOLinkedOUs: the DN is escaped, rows go to the listener, the error is
     * copied onto it, and handleError runs last.
     */
    public static void getGPOBlockedInheritanceOUs(String domainName,Long loginId,String distinguishedName,ArrayList attrB,NativeListener listener) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            GetGPOBlockedInheritanceOUs(domainDetails,CommonUtil.escapeDN(distinguishedName),attrB,listener,errHdlr);
            listener.setNativeError(domainName,errHdlr.getError(domainName));
            handleError(errHdlr,domainName);
    }
     private static native Properties GetGPOReport(Properties domainDetails, String gpoId, String reportType, 
             String filePath, NativeListener listener, NativeError errHdlr);
	/**
	 * Declares Exception but throws none of its own, since every exception inside the try is
	 * printed. When the managed library is not loaded it returns a new Properties whose error key
	 * holds a message key instead of native output.
	 */
	public static Properties getGPOReport(String domainName, Long loginId,String gpoId, String reportType, String filePath, NativeListener listener) throws Exception {
	 Properties props = null;
	  try {
		  if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded()) {
			NativeError errHdlr = new NativeError();
			Properties domainDetails = getDomainDetails(domainName,loginId);
			 // props is assigned before handleError runs, so if handleError throws, the catch
			 // prints the exception and the native result is still returned; if domain resolution
			 // throws first, null is returned.
			 props= GetGPOReport(domainDetails,gpoId,reportType,filePath,listener,errHdlr);
			 listener.setNativeError(domainName,errHdlr.getError(domainName));
			handleError(errHdlr,domainName);
		  }else{
			  // This fallback is built fresh, so callers can tell it from native output only by
			  // checking the error key.
			  props = new Properties();
			   props.put("error","admp.reports.o365_reports.text.unable_to_load_dll");
		  }
		  
	  }
	  catch(Exception ex){
			  ex.printStackTrace();;
	  }
		return props;
	}
	private static native String GetRSOPGPOReport(Properties domainDetails, String filePath, String selectedUser, String selectedComputer, boolean isUserSettingsOnly, NativeListener listener, NativeError errHdlr);
	/**
	 * Returns native output, the message key when the managed library is not loaded, or the
	 * initial value when an exception is thrown before assignment.
	 */
	public static String getRSOPGPOReport(String domainName, Long loginId,String filePath, String selectedUser, String selectedComputer, boolean isUserSettingsOnly, NativeListener listener) throws Exception {
		String returnStr = "";
		try {
			if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded()) {
				NativeError errHdlr = new NativeError();
				Properties domainDetails = getDomainDetails(domainName,loginId);
				// Only selectedUser is passed through EscapeUtil.powershellEscape;
				// selectedComputer and filePath reach native code unchanged.
				returnStr= GetRSOPGPOReport(domainDetails,filePath,EscapeUtil.powershellEscape(selectedUser), selectedComputer , isUserSettingsOnly, listener,errHdlr);
				listener.setNativeError(domainName,errHdlr.getError(domainName));
				// The native result is already in returnStr, so if handleError throws, the catch
				// prints the exception and that result is still returned.
				handleError(errHdlr,domainName);
			}else{
			  returnStr = "admp.reports.o365_reports.text.unable_to_load_dll";
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return returnStr;
	}
    
    private static native Properties GetLinkedGPODetails(Properties domProp,String curGPO,Properties dispFromProp,NativeError errHdlr);
    /**
     * Domain details are resolved inline as the native call's first argument, so a resolution
     * exception propagates before native code runs.
     */
    public static Properties getLinkedGPODetails(String domainName, Long loginId, String curGPO,Properties dispFromProp) 
                                                                                                    throws Exception {
            NativeError errHdlr = new NativeError();
            // dispFromProp is passed straight through, not resolved from a name as getGPODetails
            // does with its location argument.
            Properties prop = GetLinkedGPODetails(getDomainDetails(domainName,loginId),curGPO,dispFromProp,errHdlr);
            handleError(errHdlr,domainName);
            return prop;
     }

    private static native Properties GPOInheritance(Properties domProp,String curLocGuid, int blockInheritance,NativeError errHdlr);
    /**
     * blockInheritance is forwarded as an int without checks; the resulting Properties is returned
     * only when handleError passes.
     */
    public static Properties gpoInheritance(String domainName, Long loginId, String curLocGuid, int blockInheritance) 
                                                                                                    throws Exception {
            NativeError errHdlr = new NativeError();
            Properties prop = GPOInheritance(getDomainDetails(domainName,loginId),curLocGuid,blockInheritance,errHdlr);
            handleError(errHdlr,domainName);
            return prop;
    }
    private static native Properties GetGPODetails(Properties domProp,String gpodn,int forSites, Properties dispFromDomProp,NativeError errHdlr);
    /**
     * Chooses the display-domain details by forSites. Example: forSites 1 passes the target
     * domain's details twice with flag 1; forSites 0 or 2 resolves dispFromLoc as a second domain
     * and passes flag 0.
     */
    public static Properties getGPODetails(String domainName, Long loginId, String gpodn,int forSites, String dispFromLoc) 
                                                                                                    throws Exception {
            // The error holder is made outside the try so it exists on every path; the try only
            // guards domain resolution, the native call and handleError.
            NativeError errHdlr = new NativeError();
            Properties prop = null;
            try{
                Properties domProp = getDomainDetails(domainName,loginId);
                // Only the exact value 1 takes the site branch; every other value, negative ones
                // included, takes the second-domain branch.
                if(forSites ==1) {
                    prop = GetGPODetails(domProp,gpodn,1,domProp,errHdlr);
                } else {
                    // A second domain lookup happens only in this branch, so dispFromLoc can be
                    // null when forSites is 1.
                    Properties dispFromDomProp = getDomainDetails(dispFromLoc,loginId);
                    prop = GetGPODetails(domProp,gpodn,0,dispFromDomProp,errHdlr);
                }
                handleError(errHdlr,domainName);
            } catch(Exception ex) {
                // Printing here covers resolution failures and handleError alike, so the method
                // returns null or the native result rather than throwing.
                ex.printStackTrace();
            }
            return prop;
     }
    private static native ArrayList<Properties> GetAllGPOEnabledObjects(Properties domProp,NativeError errHdlr);
    /**
     * Returns null if domain resolution fails. If handleError throws after the native call, the
     * list it produced is still returned, because the catch only prints.
     */
    public static ArrayList<Properties> getAllGPOEnabledObjects(String domainName, Long loginId) 
                                                                                                    throws Exception {
            ArrayList<Properties> objectList = null;
            NativeError errHdlr = new NativeError();
            try{
                Properties domProp = getDomainDetails(domainName,loginId);
                objectList = GetAllGPOEnabledObjects(domProp,errHdlr);
                handleError(errHdlr,domainName);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return objectList;
     }
    private static native void RenameGPO(Properties domProp,String gpoDN,String newName,NativeError errHdlr);
    /**
     * Passes gpoDN, not the domain name, to handleError, so a failure names the GPO being renamed.
     */
    public static void renameGPO(String domainName, Long loginId, String gpoDN, String newName) throws Exception {
        NativeError errHdlr = new NativeError();
        Properties domProp = getDomainDetails(domainName,loginId);
        RenameGPO(domProp, gpoDN, newName, errHdlr);
        handleError(errHdlr,gpoDN);
    }
    private static native void SetGPOProperties(Properties domProp,String gpoDN,Properties props,NativeError errHdlr);
    /**
     * Uses the same reporting as renameGPO: handleError gets gpoDN, and success is a normal return
     * with no value.
     */
    public static void setGPOProperties(String domainName, Long loginId, String gpoDN, Properties props) throws Exception {
        NativeError errHdlr = new NativeError();
        Properties domProp = getDomainDetails(domainName,loginId);
        SetGPOProperties(domProp, gpoDN, props, errHdlr);
        handleError(errHdlr,gpoDN);
    }
    private static native ArrayList<Properties> GPOLinkDisable(Properties domainDetails,String curOUGuid,ArrayList<String> gpoLdaps,NativeError errHdlr);
     /**
      * Acts on the listed GPO links at the container identified by curOUGuid and returns the
      * native list once handleError passes.
      */
     public static ArrayList<Properties> gpoLinkDisable(String domainName, Long loginId, String curOUGuid,ArrayList<String> gpoLdaps) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            ArrayList<Properties> list = GPOLinkDisable(domainDetails,curOUGuid,gpoLdaps,errHdlr);
            handleError(errHdlr,domainName);
            return list;
    }
    private static native ArrayList<Properties> GPOLinkEnable(Properties domainDetails,String curOUGuid,ArrayList<String> gpoLdaps,NativeError errHdlr);
    /**
     * Mirrors gpoLinkDisable with the enable entry point; arguments and error handling are the
     * same.
     */
    public static ArrayList<Properties> gpoLinkEnable(String domainName, Long loginId, String curOUGuid,ArrayList<String> gpoLdaps) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            ArrayList<Properties> alP = GPOLinkEnable(domainDetails,curOUGuid,gpoLdaps,errHdlr);
            handleError(errHdlr,domainName);
            return alP;
    }
    
    private static native Properties UpdateGPOLinkOrder(Properties domainDetails,String curOUGuid,String gpoLdaps,NativeError errHdlr);
    /**
     * Takes gpoLdaps as one String rather than a list, unlike the other link operations; it is
     * passed to native code unchanged.
     */
    public static Properties updateGPOLinkOrder(String domainName, Long loginId, String curOUGuid,
                                                                            String gpoLdaps) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties prop = UpdateGPOLinkOrder(getDomainDetails(domainName,loginId),curOUGuid,gpoLdaps,errHdlr);
            handleError(errHdlr,domainName);
            return prop;
    }
    private static native ArrayList<Properties> GPOLinkEnforce(Properties domainDetails,String curOUGuid,ArrayList<String> gpoLdaps,NativeError errHdlr);
    /**
     * Domain details are resolved inline, so a resolution failure propagates before native code
     * runs and before errHdlr is read.
     */
    public static ArrayList<Properties> gpoLinkEnforce(String domainName, Long loginId, String curOUGuid,ArrayList<String> gpoLdaps) throws Exception {
        NativeError errHdlr = new NativeError();
        ArrayList<Properties> alP = GPOLinkEnforce(getDomainDetails(domainName,loginId),curOUGuid,gpoLdaps,errHdlr);
        handleError(errHdlr,domainName);
        return alP;
    }
    private static native ArrayList<Properties> GPOLinkRemoveEnforce(Properties domainDetails,String curOUGuid,ArrayList<String> gpoLdaps,NativeError errHdlr);
    /**
     * Same shape as gpoLinkEnforce, calling the removal entry point instead.
     */
    public static ArrayList<Properties> gpoLinkRemoveEnforce(String domainName, Long loginId, String curOUGuid,ArrayList<String> gpoLdaps) throws Exception {
        NativeError errHdlr = new NativeError();
        ArrayList<Properties> alP = GPOLinkRemoveEnforce(getDomainDetails(domainName,loginId),curOUGuid,gpoLdaps,errHdlr);
        handleError(errHdlr,domainName);
        return alP;
    }
    private static native ArrayList<Properties> GPOLinkRemove(Properties domainDetails,String curOUGuid,ArrayList<String> gpoLdaps,NativeError errHdlr);
    /**
     * Uses the same container GUID and list arguments as the other link operations, with the
     * removal entry point.
     */
    public static ArrayList<Properties> gpoLinkRemove(String domainName, Long loginId, String curOUGuid,ArrayList<String> gpoLdaps) throws Exception {
        NativeError errHdlr = new NativeError();
        ArrayList<Properties> alP = GPOLinkRemove(getDomainDetails(domainName,loginId),curOUGuid,gpoLdaps,errHdlr);
        handleError(errHdlr,domainName);
        return alP;
    }
    private static native ArrayList<Properties> GPOEnableDisable(Properties domainDetails,int action,ArrayList<String> gpoGuids, NativeError errHdlr);
     /**
      * action is forwarded unchanged as an int, so the single native entry point decides between
      * enabling and disabling.
      */
     public static ArrayList<Properties> gpoEnableDisable(String domainName, Long loginId, int action,ArrayList<String> gpoGuids) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            ArrayList<Properties> alP = GPOEnableDisable(domainDetails,action,gpoGuids,errHdlr);
            handleError(errHdlr,domainName);
            return alP;
    }
    private static native ArrayList<Properties> GPORemoveLinksFrom(Properties domainDetails,String curGpoDn,ArrayList<String> gpoLocGuids, NativeError errHdlr);
     /**
      * Works from one GPO, curGpoDn, outward to the locations listed in gpoLocGuids, the reverse
      * of the container-centred link operations above.
      */
     public static ArrayList<Properties> gpoRemoveLinksFrom(String domainName, Long loginId, String curGpoDn,
                                                        ArrayList<String> gpoLocGuids) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            ArrayList<Properties> alP = GPORemoveLinksFrom(domainDetails,curGpoDn,gpoLocGuids,errHdlr);
            handleError(errHdlr,domainName);
            return alP;
    }
    private static native ArrayList<Properties> GPOLinkDisableInLocs(Properties domainDetails,ArrayList<String> curGpoLdapArrLst,
                                                                        ArrayList<String> gpoLocGuids, NativeError errHdlr);
    /**
     * Takes a list of GPO paths plus a list of location GUIDs, so many GPOs can be changed in many
     * locations in one native call.
     */
    public static ArrayList<Properties> gpoLinkDisableInLocs(String domainName, Long loginId, ArrayList<String> curGpoLdapArrLst,
                                                        ArrayList<String> gpoLocGuids) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            ArrayList<Properties> alP = GPOLinkDisableInLocs(domainDetails,curGpoLdapArrLst,gpoLocGuids,errHdlr);
            handleError(errHdlr,domainName);
            return alP;
    }
    private static native ArrayList<Properties> GPOLinkEnableInLocs(Properties domainDetails,ArrayList<String> curGpoLdapArrLst, 
                                                                        ArrayList<String> gpoLocGuids, NativeError errHdlr);
    /**
     * Same argument layout as gpoLinkDisableInLocs, calling the enable entry point.
     */
    public static ArrayList<Properties> gpoLinkEnableInLocs(String domainName, Long loginId, ArrayList<String> curGpoLdapArrLst,
                                                        ArrayList<String> gpoLocGuids) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            ArrayList<Properties> alP = GPOLinkEnableInLocs(domainDetails,curGpoLdapArrLst, gpoLocGuids, errHdlr);
            handleError(errHdlr,domainName);
            return alP;
    }
    private static native ArrayList<Properties> GPOLinkEnforceInLocs(Properties domainDetails,ArrayList<String> curGpoLdapArrLst ,
                                                                        ArrayList<String> gpoLocGuids, NativeError errHdlr);
    /**
     * Same argument layout as gpoLinkDisableInLocs, calling the enforce entry point.
     */
    public static ArrayList<Properties> gpoLinkEnforceInLocs(String domainName, Long loginId, ArrayList<String> curGpoLdapArrLst,
                                                        ArrayList<String> gpoLocGuids) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            ArrayList<Properties> alP = GPOLinkEnforceInLocs(domainDetails,curGpoLdapArrLst, gpoLocGuids, errHdlr);
            handleError(errHdlr,domainName);
            return alP;
    }
    private static native ArrayList<Properties> GPOLinkRemoveEnforceInLocs(Properties domainDetails,ArrayList<String> curGpoLdapArrLst,
                                                                             ArrayList<String> gpoLocGuids, NativeError errHdlr);
    /**
     * Same argument layout as gpoLinkDisableInLocs, calling the entry point that removes
     * enforcement.
     */
    public static ArrayList<Properties> gpoLinkRemoveEnforceInLocs(String domainName, Long loginId, ArrayList<String> curGpoLdapArrLst,
                                                        ArrayList<String> gpoLocGuids) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            ArrayList<Properties> alP = GPOLinkRemoveEnforceInLocs(domainDetails,curGpoLdapArrLst, gpoLocGuids, errHdlr);
            handleError(errHdlr,domainName);
            return alP;
    }
     
    private static native Properties LinkGPOs(Properties domainDetails,String curLocGuid,ArrayList<String> selectedGPOs, String linkSettingsFlag, NativeError errHdlr);
    /**
     * Always sends "0" as linkSettingsFlag, so calling this overload equals calling the
     * five-argument one with "0".
     */
    public static Properties linkGPOs(String domainName, Long loginId, String curLocGuid, ArrayList<String> selectedGPOs) 
                                                                                                    throws Exception {
        NativeError errHdlr = new NativeError();
        Properties prop = LinkGPOs(getDomainDetails(domainName,loginId), curLocGuid, selectedGPOs,"0", errHdlr);
        handleError(errHdlr,domainName);
        return prop;
    }
    /**
     * Passes the caller's flag string unchanged, so callers that need a setting other than "0" use
     * this overload.
     */
    public static Properties linkGPOs(String domainName, Long loginId, String curLocGuid, ArrayList<String> selectedGPOs, String linkSettingsFlag) 
                                                                                                    throws Exception {
        NativeError errHdlr = new NativeError();
        Properties prop = LinkGPOs(getDomainDetails(domainName,loginId), curLocGuid, selectedGPOs,linkSettingsFlag, errHdlr);
        handleError(errHdlr,domainName);
        return prop;
    }
    private static native void CreateGPO(Properties domainDetails,String gpoName,String realGpoName,Properties gpoDetails, NativeError errHdlr);
    /**
     * Sends both gpoName and realGpoName to native code unchanged, along with gpoDetails; nothing
     * is returned, so success is a normal return.
     */
    public static void createGPO(String domainName, Long loginId, String gpoName, String realGpoName,
                                                                            Properties gpoDetails) throws Exception {
            NativeError errHdlr = new NativeError();
            CreateGPO(getDomainDetails(domainName,loginId), gpoName, realGpoName, gpoDetails, errHdlr);
            handleError(errHdlr,domainName);
    }
        
    private static native void DeleteGPO(Properties domainDetails,String gpoDn, NativeError errHdlr);
    /**
     * Domain details are resolved inline as the first native argument; handleError gets the domain
     * name, not gpoDn.
     */
    public static void deleteGPO(String domainName, Long loginId, String gpoDn) throws Exception {
            NativeError errHdlr = new NativeError();
            DeleteGPO(getDomainDetails(domainName,loginId), gpoDn, errHdlr);
            handleError(errHdlr,domainName);
    }
    
    
    private static native void GetRegSettingsState(Properties domainDetails, String gpoDn, 
                                                    boolean isMachineFolder,
                                                    ArrayList<Properties> regSettingProps,
                                                    Properties constValDetails,
                                                    Properties boolValDetails,
                                                    Properties delTypeListValDetails,
                                                    ArrayList<Properties> regSettingsState,
                                                    NativeError errHdlr);
     /**
      * Returns nothing, so results can reach the caller only through the objects it passes in,
      * such as the regSettingsState list.
      */
     public static void getRegSettingsState(String domainName, Long loginId, String gpoDn, 
                                                    boolean isMachineFolder,
                                                    ArrayList<Properties> regSettingProps,
                                                    Properties constValDetails,
                                                    Properties boolValDetails,
                                                    Properties delTypeListValDetails,
                                                    ArrayList<Properties> regSettingsState) throws Exception {
            NativeError errHdlr = new NativeError();
            GetRegSettingsState(getDomainDetails(domainName,loginId), gpoDn, isMachineFolder, regSettingProps, 
                                constValDetails, boolValDetails, delTypeListValDetails, regSettingsState, errHdlr);
            handleError(errHdlr,domainName);
    }
     
    private static native int GetRegSettingDetails(Properties domainDetails, String gpoDn, boolean isMachineFolder,
                                                    Properties allRegSettingProps,
                                                    Properties allRegSettingDynaValProps,
                                                    Properties allConstValDetails,
                                                    Properties boolValDetails,
                                                    Properties delTypeListValDetails,
                                                    ArrayList allRegSettingKeys,
                                                    ArrayList allRegSettingDynaValKeys,
                                                    NativeError errHdlr);
     /**
      * Gives back the native int once handleError passes. The Properties and ArrayList arguments
      * are handed over as given, so any entries native code adds show up in the caller's own
      * objects.
      */
     public static int getRegSettingDetails(String domainName, Long loginId, String gpoDn, boolean isMachineFolder,
                                                    Properties allRegSettingProps,
                                                    Properties allRegSettingDynaValProps,
                                                    Properties allConstValDetails,
                                                    Properties boolValDetails,
                                                    Properties delTypeListValDetails,
                                                    ArrayList allRegSettingKeys,
                                                    ArrayList allRegSettingDynaValKeys) throws Exception {
            NativeError errHdlr = new NativeError();
            int curState = GetRegSettingDetails(getDomainDetails(domainName,loginId), gpoDn, isMachineFolder,
                                    allRegSettingProps, allRegSettingDynaValProps, allConstValDetails,
                                    boolValDetails, delTypeListValDetails, allRegSettingKeys, allRegSettingDynaValKeys, errHdlr);
            handleError(errHdlr,domainName);
            return curState;
    }
    
    private static native Properties GetAllRegSettingDetails(Properties domainDetails, String gpoDn,
                                                            ArrayList userSettingIds,
                                                            ArrayList machineSettingIds,
                                                            Properties regIdVsAllRegSettingProps,
                                                            Properties regIdVsAllRegSettingDynaValProps,
                                                            Properties regIdVsAllConstValDetails,
                                                            Properties regIdVsAllBoolValDetails,
                                                            Properties regIdVsDelTypeListValDetails,
                                                            Properties regIdVsAllRegSettingKeys,
                                                            Properties regIdVsAllRegSettingDynaValKeys,
                                                            NativeError errHdlr);
    /**
     * Same flow as getRegSettingDetails but for lists of user and machine setting ids at once; the
     * returned Properties comes from native code after handleError passes.
     */
    public static Properties getAllRegSettingDetails(String domainName, Long loginId, String gpoDn,
                                                            ArrayList userSettingIds,
                                                            ArrayList machineSettingIds,
                                                            Properties regIdVsAllRegSettingProps,
                                                            Properties regIdVsAllRegSettingDynaValProps,
                                                            Properties regIdVsAllConstValDetails,
                                                            Properties regIdVsAllBoolValDetails,
                                                            Properties regIdVsDelTypeListValDetails,
                                                            Properties regIdVsAllRegSettingKeys,
                                                            Properties regIdVsAllRegSettingDynaValKeys) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties regIdVsCurState = GetAllRegSettingDetails(getDomainDetails(domainName,loginId), gpoDn, 
                                                    userSettingIds, machineSettingIds,
                                                    regIdVsAllRegSettingProps, regIdVsAllRegSettingDynaValProps, 
                                                    regIdVsAllConstValDetails, regIdVsAllBoolValDetails,
                                                    regIdVsDelTypeListValDetails, regIdVsAllRegSettingKeys,
                                                    regIdVsAllRegSettingDynaValKeys, errHdlr);
            handleError(errHdlr,domainName);
            return regIdVsCurState;
    }
    
    private static native Properties UpdateGpoRegSetting(Properties domainDetails,String gpoDn,
                                    ArrayList <Properties> regSettingKeyValNameProps,
                                    ArrayList <Properties> regSettingKeyDynaValProps,
                                    int userGpoSettingState,boolean isMachineFolder,
                                    NativeError errHdlr);
    /**
     * Sends both lists, the int state and the machine-folder flag unchanged, and returns the
     * native Properties after handleError passes.
     */
    public static Properties updateGpoRegSetting(String domainName, Long loginId,String gpoDn,
                                    ArrayList <Properties> regSettingKeyValNameProps,
                                    ArrayList <Properties> regSettingKeyDynaValProps,
                                    int userGpoSettingState,boolean isMachineFolder) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties prop = UpdateGpoRegSetting(getDomainDetails(domainName,loginId), gpoDn, 
                        regSettingKeyValNameProps, regSettingKeyDynaValProps, userGpoSettingState,
                        isMachineFolder, errHdlr);
            handleError(errHdlr,domainName);
            return prop;
    }
    private static native void GetValidGPOsList(Properties domainDetails, ArrayList<String> selectedGPOs ,
                                                    ArrayList<String> validGpos , ArrayList<String> inValidGpos,
                                                    NativeError errHdlr);
    /**
     * Returns nothing; validGpos and inValidGpos are the caller's lists and are handed to native
     * code as given.
     */
    public static void getValidGPOsList(String domainName, Long loginId, ArrayList<String> selectedGPOs , 
                                        ArrayList<String> validGpos, ArrayList<String> inValidGpos) throws Exception {
            NativeError errHdlr = new NativeError();
            GetValidGPOsList(getDomainDetails(domainName,loginId), selectedGPOs, validGpos , inValidGpos, errHdlr);
            handleError(errHdlr,domainName);
    }
     private static native void GetAllGPOLinks(String curDomainDN, Properties allDomainDetails,
                                                                  ArrayList attributeList,
                                                                  ArrayList ouSitesList,
                                                                  boolean fetchInheritedLinks, 
                                                                  boolean fetchDisabledLinks, 
                                                                  boolean processEnforceLinkOrder,
                                                                  NativeListener listener, 
                                                                  NativeError errHdlr);
     /**
      * Unlike the other wrappers, this builds details for every configured domain in the forest
      * rather than one. The caller's attributeList is also changed before the native call.
      */
     public static void getAllGPOLinks(String domainName, Long loginId,
                                                         ArrayList attributeList,
                                                         ArrayList ouSitesList,
                                                         boolean fetchInheritedLinks, 
                                                         boolean fetchDisabledLinks, 
                                                         boolean processEnforceLinkOrder,
                                                         NativeListener listener) throws Exception {
            NativeError errHdlr = new NativeError();
            // Keyed by each domain's DEFAULT_NAMING_CONTEXT, so native code can look up any
            // domain's details by its naming-context DN.
            Properties allDomainDetails = new Properties();
            ArrayList<Properties> allDomInForest = GPOMgmtHandler.getAllDomInForest(domainName);
            String curDomainDN = null;
            for(Properties prop : allDomInForest){
                    // A domain for which getConfiguredValues returns null is skipped, so it is
                    // absent from the map and cannot become the current domain.
                    Properties curDomDetails = HDTDomainHandler.getConfiguredValues((String)prop.get("DOMAIN_NAME"), loginId);
                    if(curDomDetails!=null){
                            allDomainDetails.put(curDomDetails.get("DEFAULT_NAMING_CONTEXT"), curDomDetails);
                            // Matches the requested name against the DNS, flat and stored names,
                            // ignoring case. Example: domainName "example" matches a flat name of
                            // "EXAMPLE". If several domains match, the last one in the loop sets
                            // curDomainDN.
                            if(curDomDetails.getProperty("DOMAIN_DNS_NAME").equalsIgnoreCase(domainName)
                            || curDomDetails.getProperty("DOMAIN_FLAT_NAME").equalsIgnoreCase(domainName)
                            || curDomDetails.getProperty("DOMAIN_NAME").equalsIgnoreCase(domainName)){
                                    // If no configured domain matches, curDomainDN stays null and
                                    // null is passed to native code as the current domain DN.
                                    curDomainDN = curDomDetails.getProperty("DEFAULT_NAMING_CONTEXT");
                            }
                    }
            }
            // Appends to the caller's own list, so the list passed in holds "name" after the call,
            // and each call adds another entry.
            attributeList.add("name");
            GetAllGPOLinks(curDomainDN, allDomainDetails, attributeList, ouSitesList, fetchInheritedLinks, fetchDisabledLinks,
                                                                                processEnforceLinkOrder, listener, errHdlr);
            // Errors are recorded under the name the caller passed, which is the key read here.
            listener.setNativeError(domainName,errHdlr.getError(domainName));
            handleError(errHdlr,domainName);
    }

    private static native ArrayList GetGPOPermissions(String selectedGPOs,Properties domainDetails, NativeListener listener,ArrayList attributeList, NativeError errHdlr);
    /**
     * Takes the selected GPOs as a single String first; rows go to the listener, but no error is
     * copied onto it, so failures surface only from handleError.
     */
    public static void getGPOPermissions(String selectedGPOs,String domainName,Long loginId,ArrayList attributeList,NativeListener listener) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName,loginId);
            GetGPOPermissions(selectedGPOs,domainDetails,listener,attributeList,errHdlr);
            handleError(errHdlr,domainName);
    }

    private static native ArrayList GetEmptyOUsWithGPOS(Properties domainDetails, NativeListener listener, ArrayList attributeList, NativeError errHdlr);
    /**
     * Same flow as getGPOsWithScript: listener rows, no copied listener error, and handleError as
     * the only failure signal.
     */
    public static void getEmptyOUsWithGPOS(String domainName, Long loginId, ArrayList attributeList,NativeListener listener) throws Exception {
            NativeError errHdlr = new NativeError();
            Properties domainDetails = getDomainDetails(domainName, loginId);
            GetEmptyOUsWithGPOS(domainDetails, listener, attributeList, errHdlr);
            handleError(errHdlr, domainName);
    }

    
	private static native String GetModelingGPOReport(Properties domainDetails, String filePath, 
                                    ArrayList keys, Properties modDetails, String selUser, String selUserContainer, 
									String selComputer, String selComputerContainer, String selSite, int planningFlags, 
									ArrayList selectedComputerSecGroups,ArrayList selectedUserSecGroups, ArrayList selectedWmiComputerFilterData,
									ArrayList selectedWmiUserFilterData,NativeListener listener, NativeError errHdlr);
	/**
	 * Behaves like getRSOPGPOReport: managed-library check, message-key fallback, and printing
	 * instead of propagating, so a handleError exception still returns the native string.
	 */
	public static String getModelingGPOReport(String domainName, Long loginId,String filePath, 
                            ArrayList keys, Properties modDetails, String selUser, String selUserContainer, 
							String selComputer, String selComputerContainer, String selSite,int planningFlags, 
							ArrayList selectedComputerSecGroups,ArrayList selectedUserSecGroups, ArrayList selectedWmiComputerFilterData,
							ArrayList selectedWmiUserFilterData, NativeListener listener) throws Exception {
		String returnStr = "";
		try {
			if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded()) {
				NativeError errHdlr = new NativeError();
				Properties domainDetails = getDomainDetails(domainName,loginId);
				// Every selection argument, including the group and WMI filter lists and
				// planningFlags, is passed unchanged; no escaping is done here, unlike
				// getRSOPGPOReport.
				returnStr= GetModelingGPOReport(domainDetails, filePath,keys, modDetails,selUser, selUserContainer,
												selComputer, selComputerContainer, selSite,planningFlags, selectedComputerSecGroups,selectedUserSecGroups,
												selectedWmiComputerFilterData,selectedWmiUserFilterData,listener,errHdlr);
				listener.setNativeError(domainName,errHdlr.getError(domainName));
				handleError(errHdlr,domainName);
			}else{
				returnStr = "admp.reports.o365_reports.text.unable_to_load_dll";
			}
		}
		catch(Exception ex){
			ex.printStackTrace();;
		}
		return returnStr;
	}

	private static native String ForceUpdateGPOs(Properties domainDetails, ArrayList keys, Properties prop, NativeListener listener, NativeError errHdlr);
	/**
	 * Returns the native string, the message key when the managed library is not loaded, or the
	 * initial value when an exception occurs before assignment.
	 */
	public static String forceUpdateGPOs(String domainName, Long loginId,ArrayList keys, Properties prop, NativeListener listener) throws Exception {
		String returnStr = "";
		try {
			if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded()) {
				NativeError errHdlr = new NativeError();
				Properties domainDetails = getDomainDetails(domainName,loginId);
				// The result is assigned before handleError runs, so a native error still yields
				// this string after the exception is printed.
				returnStr= ForceUpdateGPOs(domainDetails,keys, prop,listener,errHdlr);
				listener.setNativeError(domainName,errHdlr.getError(domainName));
				handleError(errHdlr,domainName);
			}else{
				returnStr = "admp.reports.o365_reports.text.unable_to_load_dll";
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return returnStr;
	}
	private static native String RemoveACE(String gpoName, Properties domainDetails, NativeListener listener, NativeError errHdlr);
	/**
	 * Declares no checked exceptions because every exception is caught inside; callers tell
	 * failure apart only through the returned string and the listener's error.
	 */
	public static String removeACE(String gpoName, String domainName, Long loginId, NativeListener listener) {
		String returnStr = "";
		try{
			if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded()) {
				NativeError errHdlr = new NativeError();
				Properties domainDetails = getDomainDetails(domainName,loginId);
				returnStr= RemoveACE(gpoName,domainDetails, listener,errHdlr);
				listener.setNativeError(domainName,errHdlr.getError(domainName));
				handleError(errHdlr,domainName);
			}else{
				returnStr = "admp.reports.o365_reports.text.unable_to_load_dll";
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return returnStr;
	}

	/**
	 * Takes no NativeError, so native failures cannot be routed through handleError; the wrapper
	 * depends on the returned string and on Java exceptions.
	 */
	private static native String ExecuteRemotePowerShellCommands(Properties domainDetails,String cmd);
	/**
	 * Returns the command output, a message key when the managed library is not loaded, or an
	 * exception's message on failure.
	 */
	public static String executeRemotePowerShellCommands(String destinationDomain, Long loginId, String cmd) {
		String res = "";
		try{
			if(ExchangeMgmtHandler.getInstance("Lync").isManagedDllLoaded()) {
				Properties domainDetails = getDomainDetails(destinationDomain,loginId);
				// Adds the controller from CommonUtil.getHighestVersionDC under
				// DOMAIN_CONTROLLER_LIST to the Properties that getDomainDetails returned, before
				// native code receives them.
				domainDetails.put("DOMAIN_CONTROLLER_LIST",CommonUtil.getHighestVersionDC(destinationDomain));
				res = ExecuteRemotePowerShellCommands(domainDetails,cmd);
			}else{
				res = "admp.mgmt.gpo_mgmt.copy_gpo.unable_to_load_dll";
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			// Replaces the result with the exception's message, which Java allows to be null, so
			// callers can receive null here.
			res = ex.getMessage();
		}
		return res;
	}
 

     
}

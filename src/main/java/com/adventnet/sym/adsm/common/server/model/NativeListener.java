/*
 * Callback contract for a producer of result rows, which arrive one at a time through addRow. The
 * producer can ask about duplicates, the return-data and child-OU flags, and completion. It
 * reports failures with a message and an LDAP response table.
 */
package com.adventnet.sym.adsm.common.server.model;

import java.util.Hashtable;
import java.util.Properties;

public interface NativeListener{

	public void addRow(Properties row);
	
	public boolean isCompleted();
	
	public boolean isExcludeChildOU();
	
	public boolean isReturnData();
	
	public boolean isDuplicateResultRow(Properties row);
	
	public void setIsExcludeChildOU(Boolean isExcludeChildOU);
	
	public void setNativeError(String operrmessage,Hashtable ldapresponseHt);	

	public void setNativeError(String operrmessage,String errmessage,Hashtable ldapresponseHt);	

	public void setDomainName(String domainName);
}

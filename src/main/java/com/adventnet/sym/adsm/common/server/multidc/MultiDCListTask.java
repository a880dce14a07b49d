/*
 * Looks up a given list of object DNs in one other domain through one of its controllers, and
 * hands every returned row to the shared ResultProcessor. run searches from the domain's default
 * naming context with this object as the listener. addRow files each row under the domain's
 * DOMAIN_NAME and this controller's index. When the search ends, run counts the controller as
 * finished, whether or not the search failed.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Multi DC List Task
 *
 */
public class MultiDCListTask implements Runnable, NativeListener {
	
	private Properties domainDetails = null;
	private String domainName = null;
	private String dcName = null;
	private ArrayList containerList = null;
	private Properties filtersList = null;
	private ArrayList attributeList = null;
	private String searchString = null;
	private ResultProcessor resultObject = null;
	private int dcIndex = -1;
	private ArrayList userList = null;
	private Long loginId = -1L;
	private NativeListener listener;
	private DataObject cvcDO = null;

	private boolean isDL = false;

	private Hashtable otherDomain = new Hashtable();

	public MultiDCListTask() {
		// nothing
	}
	
	/**
	 * Only this constructor sets the fields that run and addRow read; rows take their domain name
	 * from domainDetails.
	 */
	public MultiDCListTask(Properties domainDetails,String dc, ArrayList attribList,ArrayList userList,ResultProcessor result,int index)
	{
		this.dcName = dc;
		this.attributeList = attribList;
		this.userList = userList;
		this.resultObject = result;
		this.dcIndex = index;
		this.domainDetails = domainDetails;
	}

	@Override
	public void addRow(Properties prop) 
	{
		try
		{
			String domainName = domainDetails.getProperty("DOMAIN_NAME");
			resultObject.addRow(domainName, dcIndex, prop);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isCompleted() {
	    // Always false, so the search is never asked to stop early from here.
	    return false;
	}

	@Override
	public boolean isExcludeChildOU() {
		return false;
	}

	@Override
	public boolean isReturnData() {
		return false;
	}

	@Override
	public boolean isDuplicateResultRow(Properties prop) {
		return false;
	}

	@Override
	public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
		
		
	}

	@Override
	public void setNativeError(String domainName, Hashtable errorHash) {
		
		
	}

	@Override
	public void setNativeError(String domainName, String dCName,
			Hashtable errorHash) {
		
		
	}

	@Override
	public void run() {
		try
		{
			String distinguishedName = (String)domainDetails.get("DEFAULT_NAMING_CONTEXT");
     		ADHandler.getOtherDomainObjects(domainDetails, distinguishedName, dcName,userList, attributeList, this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Sits outside the try, so a failed search still counts toward the finished total.
		resultObject.updateFinishedCount();
		
	}

	@Override
	public void setDomainName(String domainName) {
		this.domainName=domainName;
		
	}
}

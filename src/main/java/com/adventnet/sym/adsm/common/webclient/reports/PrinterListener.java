/*
 * Lists printers: doAction passes the domain, container DN and attribute list to
 * ADHandler.getAllPrinters, which is given the listener to report through. The report returns -1
 * as its category id and accepts any attribute list unchecked.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

public class PrinterListener extends AbstractNTFSReportsListener {
	
    public Long getCategoryId()
    {
    	Long categoryId = new Long(-1L);
        return categoryId;
    }
    
	protected void checkAttributeList(ArrayList arraylist)
	{
		
	}
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
		ADHandler.getAllPrinters(domainName, loginId, distinguishedName, attributeList, listener);		
	}
}

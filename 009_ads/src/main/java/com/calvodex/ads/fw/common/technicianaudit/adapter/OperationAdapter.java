package com.calvodex.ads.fw.common.technicianaudit.adapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Interface which represents the operation adapter.
 * 
 * An Operation adapter can be implemented to handle functionalities before and after a request has been executed.
 * </p>
 * 
 * <p>
 * For instance, when a request (getUserInfo) is made for a specific user, the Operation Adapter implemented will be made notified about the request being made. 
 * </p>
 * 
 * <p>
 * For example, By implementing an Operation Adapter we could easily index the operation being executed.
 * </p>
 */

public interface OperationAdapter
{ 
 	/**
 	 * Called with the name of the operation about to run, so an implementation can act before the
 	 * request is executed.
 	 */
 	public void handlePreOperation(HttpServletRequest request, HttpServletResponse response, String operationName);
	
	/**
	 * Called with the same operation name once the request has been executed, pairing with
	 * handlePreOperation.
	 */
	public void handlePostOperation(HttpServletRequest request, HttpServletResponse response, String operationName);
}

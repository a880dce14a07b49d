package com.calvodex.wsmfw.apf.acf.core.executor;

/**
 * 
 * APF Action executor interface which needs to be implemented by every action executor
 *
 */
public interface APFActionExecutorInterface {
	
	/**
	 * To do actual business logic of action processing
	 * 
	 * @param executorValueBean
	 */
	public void doExecute(APFActionExecutorBean executorValueBean) throws Exception;
	
	/**
	 * To do actual business logic of action processing
	 * 
	 * @param executorValueBean
	 */
	public void reExecute(APFActionExecutorBean executorValueBean) throws Exception;
}

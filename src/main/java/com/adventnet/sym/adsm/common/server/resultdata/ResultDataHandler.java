/*
 * Holds one lazily created, process-wide pair of result processors; the first getInstance call
 * builds both, which also starts the multi-DC sync thread.
 */
package com.adventnet.sym.adsm.common.server.resultdata;

public class ResultDataHandler {
	
	public static volatile ResultDataHandler instance = null;
	
	private ResultDataProcessor processor = null;
	
	private MultiDCSyncResultDataProcessor multiDCprocessor = null;
	
	
	
	/**
	 * Double-checked locking on the volatile field means concurrent first calls create only one
	 * instance.
	 */
	public static ResultDataHandler getInstance(){
		
		if(instance == null){
			
			synchronized (ResultDataHandler.class) {
				
				if(instance == null){
					
					instance = new ResultDataHandler();
				}
			}
			
		}
		
		return instance;
	}

	
	private ResultDataHandler(){
		
		processor = new ResultDataProcessor();
		
		multiDCprocessor = new MultiDCSyncResultDataProcessor();
	}
	
	public ResultDataProcessor getProcessor(){
		
		return processor;
	}
	
	public MultiDCSyncResultDataProcessor getMultiDCSyncProcessor(){
		
		return multiDCprocessor;
	}
}

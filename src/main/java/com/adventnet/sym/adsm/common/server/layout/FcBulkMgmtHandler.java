/*
 * Keeps one FcADMgmtHandler per template category id. Each handler is built, given its category
 * and initialised on first request, then reused for later requests.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.Hashtable;

public class FcBulkMgmtHandler {
	private static Hashtable<Long,FcADMgmtHandler> templateCategoryIdVsHandler=null;
	private void FcBulkMgmtHandler(){
		
	}
	public static FcADMgmtHandler getInstance(Long bumTemplateCategoryId){
		// Creating the map and the check-then-create for an id both run under one class lock.
		// Concurrent callers therefore get a single handler per id, and it is fully initialised
		// before it enters the map.
		synchronized(FcBulkMgmtHandler.class){
            if(templateCategoryIdVsHandler == null){
                    templateCategoryIdVsHandler = new Hashtable<Long,FcADMgmtHandler>();
            }
            if(templateCategoryIdVsHandler.get(bumTemplateCategoryId) == null){
            	FcADMgmtHandler fcBulkObjectMgmtHandler = new FcADMgmtHandler();
            	fcBulkObjectMgmtHandler.setTemplateCategoryId(bumTemplateCategoryId);
                fcBulkObjectMgmtHandler.initDataObjForFieldsToAttributes();
                templateCategoryIdVsHandler.put(bumTemplateCategoryId,fcBulkObjectMgmtHandler);
            }
        }
        return templateCategoryIdVsHandler.get(bumTemplateCategoryId);
		
	}

}

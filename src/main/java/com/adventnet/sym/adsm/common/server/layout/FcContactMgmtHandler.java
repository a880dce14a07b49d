/*
 * Singleton contact handler that uses the contact-creation template category and loads only its
 * field-to-attribute data, without building sub-tab restrictions.
 */
package com.adventnet.sym.adsm.common.server.layout;

public class FcContactMgmtHandler extends FcADMgmtHandler{
	private static FcContactMgmtHandler fcContactMgmtHandler;
	
	private void FcContactMgmtHandler(){ 
		
	}
	
	public static FcContactMgmtHandler getInstance(){
		synchronized(FcContactMgmtHandler.class){
			if(fcContactMgmtHandler == null){
				fcContactMgmtHandler = new FcContactMgmtHandler();
				fcContactMgmtHandler.templateCategoryId = FcExecuteActionConstants.contactCreationTemplateCategoryId; 
				fcContactMgmtHandler.initDataObjForFieldsToAttributes();
			}
		}
		return fcContactMgmtHandler;
	}
	
}

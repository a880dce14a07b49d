/*
 * Hands out one shared handler bound to the O365-user-for-AD-user template category, creating it
 * on the first call under a class lock and loading its field-to-attribute data once.
 */
package com.adventnet.sym.adsm.common.server.layout;

public class CreateO365UserForADUserMgmtHandler extends FcADMgmtHandler {
	private static CreateO365UserForADUserMgmtHandler createO365UserForADUserMgmtHandler = null;

	private void CreateO365UserForADUserMgmtHandler(){};

	public static CreateO365UserForADUserMgmtHandler getInstance(){
		synchronized (CreateO365UserForADUserMgmtHandler.class ) {
			if(createO365UserForADUserMgmtHandler == null)
			{
				createO365UserForADUserMgmtHandler =  new CreateO365UserForADUserMgmtHandler();
				// The category must be set before the init call, because the init query filters on
				// it.
				createO365UserForADUserMgmtHandler.templateCategoryId = FcExecuteActionConstants.o365UserForADUserTemplateCategoryId;
				createO365UserForADUserMgmtHandler.initDataObjForFieldsToAttributes();
			}
		}
		return createO365UserForADUserMgmtHandler;
	}
	
}

/*
 * Supplies one lazily created, shared handler for the O365 distribution group modification
 * template category, built on FcADMgmtHandler.
 */
package com.adventnet.sym.adsm.common.server.layout;

public class FcO365DistGroupModificationMgmtHandler extends FcADMgmtHandler {
    private static FcO365DistGroupModificationMgmtHandler fcO365DistGroupModificationMgmtHandler = null;

    private void FcO365GroupModificationMgmtHandler() {

    }

    public static FcO365DistGroupModificationMgmtHandler getInstance() {
        // Creation, category assignment and initialization all run under the class lock. A
        // concurrent caller therefore waits and then receives the fully prepared instance instead
        // of building a second one.
        synchronized (FcO365DistGroupModificationMgmtHandler.class) {
            if (fcO365DistGroupModificationMgmtHandler == null) {
                fcO365DistGroupModificationMgmtHandler = new FcO365DistGroupModificationMgmtHandler();
                fcO365DistGroupModificationMgmtHandler.templateCategoryId = FcExecuteActionConstants.o365DistGroupModificationTemplateCategoryId;
                fcO365DistGroupModificationMgmtHandler.initDataObjForFieldsToAttributes();
            }
        }
        return fcO365DistGroupModificationMgmtHandler;
    }
}

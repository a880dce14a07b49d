/*
 * Popup handler that reads its configuration from conf/idmpod/popup-fw-files.xml under the
 * server.home directory and returns a new APFPopup on each request.
 */
package com.calvodex.wsmfw.apf.popup;

import com.calvodex.ads.fw.common.popup.ADSPopupHandler;
import com.calvodex.ads.fw.common.popup.Popup;

import java.io.File;

public class APFPopupHandler extends ADSPopupHandler {

    public String confFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "idmpod" + File.separator + "popup-fw-files.xml";

    @Override
    protected String getConfFilePath() {
        return this.confFilePath;
    }

    protected Popup getPopupInstance(){
        return new APFPopup();
    }

}

package com.adventnet.sym.adsm.security.server.model;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * NativeListener interface is implemented by the Native Handler Classes.
 *
 */

public interface NativeListener {

    /**
    * doAction performs the listener's action for the given request
    **/
    public void doAction(HttpServletRequest request);
    
    /**
    * addRow is called when a row is to be added
    **/
    public void addRow(Properties prop);
    
    /**
    * controlUI is the function that must contain logic to update the UI
    **/
    public void controlUI();
}

/*
 * Runnable that logs its loop and object numbers through the MultiDCHandler logger, then sleeps
 * three seconds; toString reports the same pair.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import java.util.logging.Logger;

class Test implements Runnable {
    int i, j;
    public Test(int i, int j) {
	this.i = i;
	this.j = j;
    }
    public void run() {
    	Logger.getLogger((MultiDCHandler.class).getName()).info("Executing the object : "+j+" in the "+i+"th loop");
        try {
            Thread.sleep(3000);
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}
    }   
    public String toString() {   
        return "Object : "+j+" in the "+i+"th loop";
    }
}

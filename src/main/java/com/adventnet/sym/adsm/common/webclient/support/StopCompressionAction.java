/*
 * Struts action, kept as a lazily created singleton, whose one handler logs a warning and asks the
 * shared CompressLogFiles instance to end its operation, returning null so no view is selected.
 */
package com.adventnet.sym.adsm.common.webclient.support;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;

public class StopCompressionAction extends Action {
	
	private static volatile StopCompressionAction instance = null;

    /**
     * Same double-checked locking as SendSupportAction, relying on the volatile field.
     */
    public static StopCompressionAction getInstance(){
        if(instance==null){
            synchronized(StopCompressionAction.class ){
                if (instance==null){
                    instance= new StopCompressionAction();
                }
            }
        }
        return instance;
    }
    private static Logger logger = Logger.getLogger(StopCompressionAction.class.getName());

        public String stopCompression(HttpServletRequest request,
                                       HttpServletResponse response) throws Exception {
			logger.log(Level.WARNING,"Compression stopped");
        	// Calls getInstance on CompressLogFiles, so this handler acts on the single shared
        	// compressor.
        	CompressLogFiles clf=CompressLogFiles.getInstance();
			clf.endOpearation();
	 		return null;
	 }
}

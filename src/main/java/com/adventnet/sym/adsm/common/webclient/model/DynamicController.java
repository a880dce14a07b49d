/*
 * Interface for components that write their UI to a PrintWriter.
 */
package com.adventnet.sym.adsm.common.webclient.model;

import java.io.PrintWriter;

public interface DynamicController {
	public void controlUI (PrintWriter out);
	
}

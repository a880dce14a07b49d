/*
 * Contract for two-list add/remove pickers: the available and selected lists, their column names
 * and a table of input-specific details.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import java.util.ArrayList;

public interface AddRemoveDataModel {
	public ArrayList getAvailableColumnList();
	public java.util.ArrayList getSelectedColumnList();
	public java.util.Hashtable getInputSpecificDetails();
	public String getAvailableColumnName();
	public String getSelectedColumnName();
}

package com.calvodex.ads.fw.popup.datamodel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 *<pre>
 *	When we need to generalize a Model for an AddRemoveSelection, we implement 
 *this. Depending on the mode, we may cause ClassCastException
 *</pre>
 */
public interface AddRemoveDataModel{
	
	/**
	 * Raw lists: element types are not checked here, so a wrong element type fails only where the
	 * caller casts it.
	 */
	public ArrayList getAvailableColumnList();
	
	public ArrayList getSelectedColumnList();
	
	public Hashtable getInputSpecificDetails();
	public String getAvailableColumnName();
	public String getSelectedColumnName();
}

/*
 * Extends the Swing TableModel with what a popup selection table needs: single or multiple
 * selection mode, total and header counts, sort column names, extra info, columns exempt from HTML
 * escaping and a flag that hides the total count.
 */
package com.adventnet.sym.adsm.common.server.popup;

import java.util.ArrayList;

import javax.swing.table.TableModel;

import org.json.JSONObject;

public interface SelectionTableModel extends TableModel {
	
	public void setIsSingleOrMultiple( Integer isSigleOrMultiple);
	public Integer getIsSingleOrMultiple();

	public int getTotalResultCount();
	public int getHeaderColumnCount();
	public String getSortColumnName(int i);
	public JSONObject getAdditionalInfoObj();
	public ArrayList getToBeExcludeEscapeHtmlColumnIndexes();
	public void setToBeExcludeEscapeHtmlColumnIndexes(ArrayList requiredColIndexes);
	public void setHideTotalCount(boolean hideTotalCount);
	public boolean getHideTotalCount();
}

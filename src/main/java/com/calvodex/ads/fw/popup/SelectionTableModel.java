/*
 * Extends Swing's TableModel with a single-or-multiple flag, result and header column counts, and
 * per-column filter JSON.
 */
package com.calvodex.ads.fw.popup;

import javax.swing.table.TableModel;

import org.json.JSONObject;

public interface SelectionTableModel extends TableModel
{
    void setIsSingleOrMultiple(Integer isSingleOrMultiple);
    
    Integer getIsSingleOrMultiple();
    
    int getTotalResultCount();
    
    int getHeaderColumnCount();
    
    JSONObject getColFilter(int column);
}

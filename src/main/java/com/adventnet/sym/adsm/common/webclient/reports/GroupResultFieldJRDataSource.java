/*
 * Feeds one JasperReports subreport with rows obtained from a GroupResultRowsJRDataSource. The
 * first next() call asks that source for the rows matching subReportData and uniqueColumn. Each
 * record then takes the first value list stored for the next row id. getFieldValue hands out those
 * values in order, removing one per ordinary field, while multi-value columns are joined from the
 * per-GUID table. next() advances only after the current record's values are used up, so fields
 * must be read in the order of the value list.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class GroupResultFieldJRDataSource implements JRDataSource{
    private int index = 0;
    /**
     * Counts next() calls; starting at -1 makes the first call 0, which triggers loading.
     */
    private int test = -1;
    private Hashtable subReportData = null;
    private String uniqueColumn = null;
    private ArrayList result;
    private Hashtable resultHash;
    ArrayList rowIdsList = new ArrayList();
    private boolean showSerialNo = false;
    private boolean showHyphen = true;
    /**
     * Serial number of the current record; every next() call after the first adds one.
     */
    private int startingSerialNo = 1;
    private Hashtable multipleValuesHash = null;
    private Hashtable rowIdVsObjectGuid = new Hashtable();
    private ArrayList multipleValueColumns = new ArrayList();
    private GroupResultRowsJRDataSource rowsJRDataSource = null;
    
    public GroupResultFieldJRDataSource(Hashtable subReportData,String uniqueColumn, boolean showSerialNo, boolean showHyphen,GroupResultRowsJRDataSource groupResultRowsJRDataSource) {
        this.subReportData = subReportData;
        this.uniqueColumn = uniqueColumn;
        this.rowsJRDataSource = groupResultRowsJRDataSource;
        this.showSerialNo = showSerialNo;
        this.showHyphen = showHyphen;
    }
    
    @Override
    public Object getFieldValue(JRField jRField) throws JRException {
        String field = jRField.getName();
        if(field.equalsIgnoreCase("serialNo") && showSerialNo){
            return (startingSerialNo+"");
        }
        else{
            String value = "";
            /**
             * Checking for the multipleValueColumn
             */
            if(multipleValueColumns.contains(field)){
                ArrayList values = multipleValuesHash == null ? null : (ArrayList)multipleValuesHash.get(Integer.parseInt(field));
                if(values != null){
                    StringBuilder sb = new StringBuilder();
                    for(int i=0; i<values.size();i++){
                        if(sb.length() != 0){
                            sb.append("; ");
                        }
                        sb.append(values.get(i));
                    }
                    value = sb.toString();
                    
                }
                if(showHyphen == false && value.trim().equals("-")){
                    value = "";
                }
                else if(showHyphen == true && value.trim().isEmpty()){
                    value = "-";
                }
                
            }
            else{
                // Ordinary fields consume the current value list from the front, so the nth such
                // field read gets the nth value; reading more fields than there are values throws.
                Object val = result.remove(0);
                if(val != null){
                    value = val.toString();
                    if(showHyphen == false && value.trim().equals("-")){
                        value = "";
                    }
                    else if(showHyphen == true && value.trim().isEmpty()){
                        value = "-";
                    }
                }
                else if(showHyphen == true){
                    value = "-";
                }
                else{
                    value = "";
                }
                
            }
            return ClientUtil.removeInvalidChars(value);
        }
    }
    
    @Override
    public boolean next() throws JRException {
        test++;
        if(test == 0){
            Hashtable resultProps = rowsJRDataSource.getResultRowData(subReportData, uniqueColumn);
            if(resultProps == null){
                return false;
            }
            resultHash = (Hashtable)resultProps.get("resultHash");
            rowIdsList = (ArrayList)resultProps.get("rowIdList");
            rowIdVsObjectGuid = (Hashtable)resultProps.get("rowIdVsObjectGuid");
            multipleValueColumns = rowsJRDataSource.getMultipleValueColumns();
            // A missing or empty result hash ends the subreport before any record.
            if(resultHash == null || resultHash.isEmpty()){
                return false;
            }
            ArrayList resultList = (ArrayList)resultHash.get(rowIdsList.get(index++));
            result = (ArrayList)resultList.remove(0);
            Object guid = rowIdVsObjectGuid.get(rowIdsList.get(index-1));
            if(guid != null){
                multipleValuesHash = (Hashtable)rowsJRDataSource.getMultipleValuesSids().get(guid);
            }
            
            return true;
        }
        else{
            startingSerialNo++;
            if(index >= rowIdsList.size() && result.isEmpty()){
                return false;
            }
            else{
                if(index < rowIdsList.size() && result.isEmpty()){

                    result = (ArrayList)((ArrayList)resultHash.get(rowIdsList.get(index++))).remove(0);
                    Object guid = rowIdVsObjectGuid.get(rowIdsList.get(index-1));
                    if(guid != null){
                        multipleValuesHash = (Hashtable)rowsJRDataSource.getMultipleValuesSids().get(guid);
                    }
                    else{
                        multipleValuesHash = null;
                    }
                    
                    return true;
                }
                return false;
            }
        }
    }
    
}

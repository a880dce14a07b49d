package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * This is the standard JRDataSource which will have collections for holding the JRData
 * It will provide data to the module
 *
 */
class ReportJRDataSource implements JRDataSource{
	
	private int index = 0 , test = -1;
	private ArrayList rows = null;
	private Hashtable multipleValuesSids = null;
    private boolean showSerialNo = false;
    private int startingSerialNo = 0;
	
	/**
	 * Creates a data source over the given rows.
	 * 
	 */
	public ReportJRDataSource(ArrayList list, Hashtable hash ){
		this.rows = list;
		this.multipleValuesSids = hash;
	}

    public ReportJRDataSource(ArrayList list, Hashtable hash, boolean showSerialNo, int startingSerialNo ){
		this.rows = list;
		this.multipleValuesSids = hash;
        this.showSerialNo = showSerialNo;
        this.startingSerialNo = startingSerialNo;
	}
	
	/**
	 * This is the method which will return the Field value for the named field ,
	 * which will be taken as a parameter by this function
	 * 
	 */
	@Override
	public Object getFieldValue(JRField jRField) throws JRException{
		String val=null;
		String fieldName = jRField.getName();
		int fname=0;
                int  idIndex = fieldName.indexOf("_",0);
                if (fieldName.equalsIgnoreCase("serialNo") && showSerialNo) {
                    return startingSerialNo + "";
                }
                if(idIndex!=-1){
                    fname = Integer.parseInt(fieldName.substring(0,idIndex));
                }
                else{
				fname = Integer.parseInt(fieldName);
			}
		 
		Hashtable p = (Hashtable)rows.get(index);
		
		if(fname == 100000){
		
			val = p.get("MESSAGE").toString();
			
		}else {
			val = p.get(fname).toString();
			
		}
		val = val.replaceAll("\\<B>","");
		val = val.replaceAll("\\</B>","");
		val = val.replaceAll("\\<U>","");
		val = val.replaceAll("\\</U>","");
		val = val.replaceAll("\\<br/>","");
		val = val.replaceAll("\\<font color='#808080'>","");
	    val = val.replaceAll("\\</font>","");
		return ClientUtil.removeInvalidChars(val.toString());
	}

	/**
	 * This is the method which will return Boolean value , which will indicate
	 * more records is present or not, it will move the index variable to the next 
	 */
	@Override
	public boolean next() throws JRException{
		test++;
		if(test != 0){
                    startingSerialNo++;
			index++;
                    }
		if(index == 0) {
			return index < rows.size();
		}
		else if(index != 0 && index < rows.size()){
			return (index < rows.size()) ;
		}else{
			return (index > rows.size()) ;
		}
	}
}

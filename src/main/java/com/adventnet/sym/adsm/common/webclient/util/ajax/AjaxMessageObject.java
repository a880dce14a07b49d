/*
 * Packs one value into a JSON object with "module", "objType" and "objString" keys. The public
 * constructors all reach the three-argument one, which picks a type tag and a serialized form from
 * the value's runtime class. A DataObject is flattened table by table into its name, a column list
 * and rows of strings. JSON errors are printed and swallowed, so toString can return an object
 * that is only partly filled.
 */
package com.adventnet.sym.adsm.common.webclient.util.ajax;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AjaxMessageObject {

	private static final Logger LOGGER = Logger.getLogger(AjaxMessageObject.class.getName());
	/**
	 * Static, so every three-argument constructor call overwrites one value that all instances
	 * share.
	 */
	private static boolean escape = false;
    private JSONObject msgObj;

    private AjaxMessageObject() {

    }
	
    public AjaxMessageObject(String module, Object mobj) {
    	this(module, mobj, false);
    }
    
    /**
     * The type given here replaces the tag chosen from the value. For example, a Hashtable is
     * first tagged "object" and then retagged "error" or "success" by AjaxUtil.
     */
    public AjaxMessageObject(String module, String type, Object mobj) {
    	this(module, mobj, false);
    	if(type != null) {
    		try {
				msgObj.put("objType", type);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    
	public AjaxMessageObject(String module, Object mobj, boolean escape) {	
		try {
			this.escape = escape;
			msgObj = new JSONObject();
			msgObj.put("module", module);
			// A null value still yields both keys: objType becomes the text "null" and objString
			// becomes empty.
			if (mobj != null) {
				this.constructObjString(mobj);
			}
			else {
				msgObj.put("objType", "null");
				msgObj.put("objString", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * DataObject is tested first. A JSONObject is stored as a nested object and not as text, and
	 * any class not listed falls back to its toString.
	 */
	private void constructObjString(Object mobj) {
		try {
			if(mobj instanceof DataObject) {
				msgObj.put("objType", "do");
				msgObj.put("objString", this.constructDOString((DataObject)mobj));
			} else if(mobj instanceof Hashtable) {
				msgObj.put("objType", "object");
				msgObj.put("objString", new JSONObject((Hashtable) mobj));
			} else if(mobj instanceof Collection) {
				msgObj.put("objType", "array");
				msgObj.put("objString", new JSONArray((Collection) mobj));
			} else if(mobj instanceof String) {
				msgObj.put("objType", "string");
				msgObj.put("objString", mobj.toString());
			} else if(mobj instanceof JSONObject) {
				msgObj.put("objType", "jsonstring");
				msgObj.put("objString", mobj);
			} else {
				msgObj.put("objType", "unknown");
		        msgObj.put("objString", mobj.toString());
			}
	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each table becomes {"tname", "cols", "rows"}. For example, columns A and B with rows (1,
	 * null) and (2, x) give cols ["A","B"] and rows [["1",""],["2","x"]]. If an exception occurs,
	 * the array holds only the tables finished before it.
	 */
	private JSONArray constructDOString(DataObject dob) {
		JSONArray doArray = new JSONArray();
		try{
			List tabNames = dob.getTableNames();
			Object value = null;
			for (int i = 0; i < tabNames.size(); i++) {
				String tableName = (String) tabNames.get(i);
				// The column names come from the row that getRow returns for the table, and every
				// row of that table is read by those same names.
				Row temprw = dob.getRow(tableName);
				List columns = temprw.getColumns();
				int colSize = columns.size();
				Iterator rowsInTable = dob.getRows(tableName);
				JSONArray rows = new JSONArray();
				while (rowsInTable.hasNext()){
					JSONArray rowArray = new JSONArray();
					Row rw = (Row)rowsInTable.next();
					for (int col =0; col < colSize; col++){
						value = rw.get((String)columns.get(col));
						rowArray.put(value==null?"":value.toString());
					}
					rows.put(rowArray);
				}
				
				JSONObject jobj = new JSONObject();
				jobj.put("tname", tableName);
				jobj.put("cols", new JSONArray(columns));
				jobj.put("rows", rows);
				doArray.put(jobj);
			}
		}catch(Exception exp){
			exp.printStackTrace();		
		}
		return doArray;
	}
	@Override
	public String toString() {
		return msgObj.toString();
	}

}

/*
 * Abstract base for one step of row processing: a subclass implements executeOperation to read
 * values from an input row map, write results into an output row map under outputColumnName, and
 * optionally consult a shared CacheSpace. Configuration arrives through one of two constructors,
 * either a column list per ColumnAction or a map from parent operations to action strings. The
 * numeric operation code and the JSON custom parameters are attached afterwards through setters.
 */
package com.calvodex.o365.server.dataprocessor.operations;

import com.calvodex.o365.server.cache.CacheSpace;
import com.calvodex.o365.server.db.ColumnDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class ProcessorOperation {
    /**
     * Set by both constructors and never reassigned, since there is no setter; how it is read is
     * up to subclasses and callers.
     */
    private int type;
    /**
     * Boxed so that it stays null until setOperationCode is called, because neither constructor
     * assigns it.
     */
    private Integer operationCode;
    private HashMap<ColumnAction, ArrayList<String>> actionVsColumns;
    private String outputColumnName;
    private ColumnDataType outputDataType;
    private HashMap<ProcessorOperation, String> parentOperationAndActionMap;
    private boolean isUniqueOutputColumn;
    private JSONObject customParams;

    /**
     * Output goes into the caller-supplied outputRow rather than the return value, and each
     * subclass decides what true and false mean; any failure propagates to the caller as an
     * Exception.
     */
    public abstract boolean executeOperation(Map<String,Object> rowToProcess, Map<String,Object> outputRow, CacheSpace cacheSpace) throws Exception;

    /**
     * Column-based form; parentOperationAndActionMap stays null until
     * setParentOperationAndActionMap is called.
     */
    public ProcessorOperation(int type, HashMap<ColumnAction, ArrayList<String>> actionVsColumns, String outputColumnName, ColumnDataType outputDataType, boolean isUniqueOutputColumn){
        this.type = type;
        this.actionVsColumns = actionVsColumns;
        this.outputColumnName = outputColumnName;
        this.outputDataType = outputDataType;
        this.isUniqueOutputColumn = isUniqueOutputColumn;

    }

    /**
     * Parent-based form; actionVsColumns stays null and has no setter, so getActionVsColumns
     * returns null for operations built this way.
     */
    public ProcessorOperation(int type, String outputColumnName, ColumnDataType outputDataType, HashMap<ProcessorOperation, String> parentOperationAndActionMap, boolean isUniqueOutputColumn){
        this.type = type;
        this.outputColumnName = outputColumnName;
        this.outputDataType = outputDataType;
        this.parentOperationAndActionMap = parentOperationAndActionMap;
        this.isUniqueOutputColumn = isUniqueOutputColumn;
    }

    public HashMap<ProcessorOperation, String> getParentOperationAndActionMap() {
        return parentOperationAndActionMap;
    }

    public void setParentOperationAndActionMap(HashMap<ProcessorOperation, String> parentOperationAndActionMap) {
        this.parentOperationAndActionMap = parentOperationAndActionMap;
    }

    public int getType(){
        return this.type;
    }

    public HashMap<ColumnAction, ArrayList<String>> getActionVsColumns(){
        return this.actionVsColumns;
    }

    public String getOutputColumnName(){
        return this.outputColumnName;
    }

    public ColumnDataType getOutputDataType(){
        return outputDataType;
    }
    public void addParentOperation(ProcessorOperation parent, String action){

    }
    public void removeParentOperation(ProcessorOperation parent){

    }

    public boolean isUniqueOutputColumn() {
        return isUniqueOutputColumn;
    }

	/**
	 * @return the customParams
	 */
	public JSONObject getCustomParams() {
		return customParams;
	}

	/**
	 * @param customParams the customParams to set
	 */
	public void setCustomParams(JSONObject customParams) {
		this.customParams = customParams;
	}

	/**
	 * @return the operationCode
	 */
	public Integer getOperationCode() {
		return operationCode;
	}

	/**
	 * @param operationCode the operationCode to set
	 */
	public void setOperationCode(Integer operationCode) {
		this.operationCode = operationCode;
	}    
    
}

/*
 * Holds the state of an add/remove popup: a list of available entries and a list of selected
 * entries, each with its own column name, plus a table of input-specific details. initModel fills
 * all five from one Properties object, and the getters expose them to callers of
 * AddRemoveDataModel.
 */
package com.calvodex.ads.fw.popup.datamodel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class PopupAddRemoveDataModel implements DataModel,AddRemoveDataModel{
	private ArrayList availableColumnList;
	private ArrayList selectedColumnList;
	private String availableColumnName;
	private String selectedColumnName;
	/**
	 * Package-private and empty by default; initModel replaces it with whatever is under
	 * "inputSpecificDetails".
	 */
	Hashtable inputSpecificDetails = new Hashtable();
        /**
         * Both lists start empty, so the getters return non-null lists until initModel or a setter
         * replaces them.
         */
        public PopupAddRemoveDataModel(){
            availableColumnList = new ArrayList();
            selectedColumnList = new ArrayList();
        }
        /**
         * A key absent from prop yields null for its field, replacing even the empty lists set by
         * the constructor.
         */
        public void initModel(Properties prop){
            setAvailableColumnList((ArrayList)prop.get("availableColumnList"));
            setSelectedColumnList((ArrayList)prop.get("selectedColumnList"));
            setInputSpecificDetails((Hashtable)prop.get("inputSpecificDetails"));
            setAvailableColumnName((String)prop.get("availableColumnName"));
            setSelectedColumnName((String)prop.get("selectedColumnName"));
        }
	@Override
	public ArrayList getAvailableColumnList() {
		return availableColumnList;
	}
	/**
	 * Stores the caller's list itself, so later changes by the caller show through the getter.
	 */
	public void setAvailableColumnList(ArrayList availableColumnList) {
		this.availableColumnList = availableColumnList;
	}
	@Override
	public ArrayList getSelectedColumnList() {
		return selectedColumnList;
	}
	public void setSelectedColumnList(ArrayList selectedColumnList) {
		this.selectedColumnList = selectedColumnList;
	}
	@Override
	public String getAvailableColumnName() {
		return availableColumnName;
	}
	public void setAvailableColumnName(String availableColumnName) {
		this.availableColumnName = availableColumnName;
	}
	@Override
	public String getSelectedColumnName() {
		return selectedColumnName;
	}
	public void setSelectedColumnName(String selectedColumnName) {
		this.selectedColumnName = selectedColumnName;
	}
	@Override
	public Hashtable getInputSpecificDetails() {
		return inputSpecificDetails;
	}
	public void setInputSpecificDetails(Hashtable inputSpecificDetails) {
		this.inputSpecificDetails = inputSpecificDetails;
	}

}

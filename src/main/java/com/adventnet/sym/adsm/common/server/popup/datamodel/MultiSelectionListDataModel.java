/*
 * Holds the available and selected lists, their column names and an input-details table for a
 * multi-selection picker, filled from a Properties bag by initModel. Both JSON methods return
 * null, so its state is reached only through the AddRemoveDataModel getters.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class MultiSelectionListDataModel implements DataModel, AddRemoveDataModel{

	private java.util.ArrayList availableColumnList;
	private java.util.ArrayList selectedColumnList;
	private String availableColumnName;
	private String selectedColumnName;

	/**
	 * Package-private; starts as an empty Hashtable until replaced.
	 */
	Hashtable inputSpecificDetails = new java.util.Hashtable();

	public MultiSelectionListDataModel()
	{
		availableColumnList = new java.util.ArrayList();
		selectedColumnList = new java.util.ArrayList();
	}

	/**
	 * Every field is overwritten with its property value, so a missing key sets that field to null
	 * and discards the empty lists made by the constructor. A value of the wrong type throws
	 * ClassCastException.
	 */
	public void initModel(java.util.Properties prop)
	{
		setAvailableColumnList((java.util.ArrayList)prop.get("availableColumnList"));
		setSelectedColumnList((java.util.ArrayList)prop.get("selectedColumnList"));
		setInputSpecificDetails((java.util.Hashtable)prop.get("inputSpecificDetails"));
		setAvailableColumnName((String)prop.get("availableColumnName"));
		setSelectedColumnName((String)prop.get("selectedColumnName"));
	}


	@Override
	public ArrayList getAvailableColumnList() {
		return availableColumnList;
	}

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
	public java.util.Hashtable getInputSpecificDetails() {
		return inputSpecificDetails;
	}

	public void setInputSpecificDetails(java.util.Hashtable inputSpecificDetails) {
		this.inputSpecificDetails = inputSpecificDetails;
	}

	@Override
	public JSONObject toJSONObject() {
		return null;
	}

	@Override
	public JSONObject convertToJSONObject(Boolean showAllObjects) {
		return null;
	}
	
	
}

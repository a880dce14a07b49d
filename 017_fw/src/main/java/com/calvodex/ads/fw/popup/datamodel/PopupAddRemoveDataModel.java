package com.calvodex.ads.fw.popup.datamodel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * <pre>
 * Generic Model class for the AddRemoveTable. This Model contains 
 * - the selected List items
 * - Options used to GET the specific module items
 * - List name which needs to be Rendered on the displayed sub-pane
 * - Same for available Column lists
 * </pre>
 */

public class PopupAddRemoveDataModel implements DataModel,AddRemoveDataModel{

	
	private ArrayList availableColumnList;
	private ArrayList selectedColumnList;
	
	Hashtable inputSpecificDetails=new Hashtable();
	
	private String availableColumnName;
	private String selectedColumnName;
	/**
	 * Both lists start empty, and inputSpecificDetails starts as an empty Hashtable, so a model
	 * used without initModel returns empty collections rather than null.
	 */
	public PopupAddRemoveDataModel(){
		availableColumnList=new ArrayList();
		selectedColumnList=new ArrayList();
	}
	/**
	 * Initializes our Properties we need for the AddRemoveTable.
	 * @param prop - Properties by the generating Action Class
	 */
	public void initModel(Properties prop){
		setAvailableColumnList((ArrayList)(prop.get("availableColumnList")));
		setSelectedColumnList((ArrayList)(prop.get("selectedColumnList")));
		setInputSpecificDetails((Hashtable)prop.get("inputSpecificDetails"));
		setAvailableColumnName((String)(prop.get("availableColumnName")));
		setSelectedColumnName((String)(prop.get("selectedColumnName")));
	}	
	/**
	 * @return Returns the availableColumnList.
	 */
	public ArrayList getAvailableColumnList() {
		// The held list is returned as is, so changes made by a caller show in this model.
		return availableColumnList;
	}
	/**
	 * @param availableColumnList The availableColumnList to set.
	 */
	public void setAvailableColumnList(ArrayList availableColumnList) {
		this.availableColumnList = availableColumnList;
	}
	/**
	 * @return Returns the selectedColumnList.
	 */
	public ArrayList getSelectedColumnList() {
		return selectedColumnList;
	}
	/**
	 * @param selectedColumnList The selectedColumnList to set.
	 */
	public void setSelectedColumnList(ArrayList selectedColumnList) {
		this.selectedColumnList = selectedColumnList;
	}
	/**
	 * @return Returns the availableColumnName.
	 */
	public String getAvailableColumnName() {
		return availableColumnName;
	}
	/**
	 * @param availableColumnName The availableColumnName to set.
	 */
	public void setAvailableColumnName(String availableColumnName) {
		this.availableColumnName = availableColumnName;
	}
	/**
	 * @return Returns the selectedColumnName.
	 */
	public String getSelectedColumnName() {
		return selectedColumnName;
	}
	/**
	 * @param selectedColumnName The selectedColumnName to set.
	 */
	public void setSelectedColumnName(String selectedColumnName) {
		this.selectedColumnName = selectedColumnName;
	}
	/**
	 * @return Returns the inputSpecificDetails.
	 */
	public Hashtable getInputSpecificDetails() {
		return inputSpecificDetails;
	}
	/**
	 * @param inputSpecificDetails The inputSpecificDetails to set.
	 */
	public void setInputSpecificDetails(Hashtable inputSpecificDetails) {
		this.inputSpecificDetails = inputSpecificDetails;
	}
}

package com.calvodex.ads.fw.popup.datamodel;

import java.util.ArrayList;
import java.util.Properties;

/**
 * <pre>
 * Generic model for DropDown Selection. any option which does not take a table
 * to display the option list and need different customizations.
 * </pre>
 */
public class DropDownDataModel implements DataModel
{

	private ArrayList list;
	private String listHeader;
	private String onChangeListener;
	private String listId;

	/**
	 * Initializes the model from the given properties.
	 * 
	 * @param prop
	 *            -Properties holding LIST, LIST_HEADER, CHANGE_LISTENER and ID.
	 */
	public void initModel(Properties prop) {
		// Each value is cast as it is read, so a value of the wrong type throws ClassCastException
		// and leaves the fields set before it already replaced. A missing key sets its field to
		// null.
		setList((ArrayList)prop.get("LIST"));
		setHeaderName((String)prop.get("LIST_HEADER"));
		setOnChangeListener((String)prop.get("CHANGE_LISTENER"));
		setListId((String)prop.get("ID"));
	}

	/**
	 * @return Returns the list to be rendered.
	 * @see #setList(ArrayList)
	 */
	public ArrayList getList() {
		// Returns the stored reference itself, so changes made by the caller show up in the model.
		return this.list;
	}

	/**
	 * @return Returns the list header name.
	 * @see #setHeaderName(String)
	 */
	public String getHeaderName() {
		return listHeader;
	}

	/**
	 * @param onChangeListener
	 *            -The JS onChange setter method which will be called on
	 *            changing the selected option list item.
	 * @see #getOnChangeListener()
	 */
	public void setOnChangeListener(String onChangeListener) {

		this.onChangeListener = onChangeListener;
	}

	/**
	 * @return Returns the JS onChange listener.
	 */
	public String getOnChangeListener() {
		return this.onChangeListener;
	}

	/**
	 * @return Returns the listId.
	 */
	public String getListId() {
		return listId;
	}

	/**
	 * @param list 
	 * 		  - The Actual List which needs to be rendered
	 */
	public void setList(ArrayList list) 
	{
		this.list = list;
	}

	/**
	 * @param headerName 
	 * 		  - The list Header which is used in changing the state
	 * of the DropDown. Used when we need to set it from the client side.
	 */
	public void setHeaderName(String headerName) 
	{
		this.listHeader = headerName;
	}

	/**
	 * @param listId 
	 * 		  - The list ID to be set for DropDown rendering.
	 */
	public void setListId(String listId) 
	{
		this.listId = listId;
	}
}

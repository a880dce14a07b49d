/*
 * Fills in default option lists for organisation-attribute style layout components, keyed by the
 * numeric componentId passed to setDefaultValue. For ids 3, 61 and 18 it loads attribute names for
 * the configured columnName through AdminUtil.comboAttribs, but only when the component has no
 * options yet. For id 24 it builds the UPN suffix options of a logon-name component. It first
 * tries saved FcOrgAttributeVals rows for the domain and layout field, then falls back to domain
 * attribute rows, and picks a selected entry. Subclasses choose the attribute column by calling
 * setColumnName before setDefaultValue runs.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcDropDown;
import com.adventnet.sym.adsm.common.server.layout.component.FcEditableDropDown;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonName;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FcOrgAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This IDataProvider implementation is used for setting DefaultValue
 * for All FcOrgAttributes components in FrameContainer
 *
 *
 **/

public class FcOrgAttributesDataProvider implements IDataProvider, FcLayoutRhsConstants 
{
	/**
	 * Column passed to AdminUtil.comboAttribs and copied onto FcOrgAttribute components. It stays
	 * empty unless a subclass or caller sets it, as FcTitleOrgAttributesDataProvider does with
	 * TITLE.
	 */
	private String columnName = ""; // NO I18N

	/**
	 * Branches on componentId. Ids 3, 61 and 18 share one loading path and differ only in the
	 * component class they cast to. Id 24 treats the component as an FcLogonName and works on its
	 * UPN suffix; any other id leaves the component untouched.
	 */
	@Override
	public void setDefaultValue(final Hashtable dpValues, final IComponent iComponent, final int componentId, String domainName, final AdventNetResourceBundle rb, final Long loginId) 
	{
		DataObject dataObj = null;
		ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
		// The componentId decides which concrete class iComponent is cast to, so passing a
		// mismatched id and component fails with a ClassCastException.
		if(((componentId == 3 || componentId == 61 || componentId == 18)))
		{
			ArrayList<FcOption> availableFcOptionList =  new ArrayList<FcOption>();
			if (componentId == 3) 
			{
				availableFcOptionList = ((FcDropDown)iComponent).getFcOptionList();
			}
			else if (componentId == 61) 
			{
				availableFcOptionList = ((FcOrgAttribute)iComponent).getFcOptionList();
			}
			else if (componentId == 18) 
			{
				availableFcOptionList = ((FcEditableDropDown)iComponent).getFcOptionList();
			}

			// Options are loaded only for a component that has none yet, so options already set on
			// it are kept and no lookup is made.
			if(availableFcOptionList.size() ==0)
			{
				try 
				{
					dataObj = AdminUtil.comboAttribs(columnName);
					if(dataObj != null && !(dataObj.isEmpty()))
					{
						// Each ADSMOrgAttributes row becomes one unselected option, with the
						// resource-bundle text of ORG_ATTRIB_NAME used as both value and label.
						Iterator it = dataObj.getRows("ADSMOrgAttributes");
						while(it.hasNext())
						{
							final Row r = (Row)it.next();
							final String displayName = (String)r.get("ORG_ATTRIB_NAME");
							final FcOption optionObject = new FcOption(rb.getString(displayName),rb.getString(displayName),false);
							fcOptionList.add(optionObject);
						}
					}
				} 
				catch (final Exception e) 
				{
					// On a failed lookup the error is printed and the list built so far, possibly
					// empty, is still assigned below.
					e.printStackTrace();
				}
				if (componentId == 3) 
				{
					((FcDropDown)iComponent).setFcOptionList(fcOptionList);
				}
				else if (componentId == 61) 
				{
					try 
					{
						final FcOrgAttribute attribute = (FcOrgAttribute) iComponent;
						// Only the FcOrgAttribute case is sorted by display name, and it also
						// receives columnName and the only-combo flag from that same column. The
						// drop-down cases keep row order.
						fcOptionList = FcOrgAttribute.sortByDisplayName(fcOptionList);
					} 
					catch (final Exception e) 
					{
						e.printStackTrace();
					}

					((FcOrgAttribute)iComponent).setFcOptionList(fcOptionList);
					((FcOrgAttribute)iComponent).setColumnName(getColumnName());
					((FcOrgAttribute)iComponent).setIsOnlyCombo(getColumnName());
				}
				else if (componentId == 18) 
				{
					((FcEditableDropDown)iComponent).setFcOptionList(fcOptionList);
				}
			} 
		}
		else if(componentId == 24)
		{
			// For a logon name, the options belong to its nested UPN suffix attribute rather than
			// to the logon-name component itself.
			final FcOrgAttribute  logonName = ((FcLogonName)iComponent).getFcUpnSuffix();
			final ArrayList<FcOption> availableFcOptionList =  logonName.getFcOptionList();
			// The domain's DNS name is used further down to preselect the option whose translated
			// name matches it, ignoring case.
			final String domainDNSName = FcLayoutUtil.getDomainDNSName(domainName);
			if(availableFcOptionList !=null && !availableFcOptionList.isEmpty())
			{
				final FcOption fcOption = availableFcOptionList.get(0);
				// The label of the first existing option is compared with domainName, ignoring
				// case. If they match, the list is assumed to already belong to this domain and
				// nothing is reloaded.
				if(!(fcOption.getLabel().equalsIgnoreCase(domainName)))
				{
					// This branch clears the list returned by getFcOptionList and adds to it in
					// place. Unlike the else branch, it makes no setFcOptionList call.
					availableFcOptionList.clear();
					// Saved values are looked up by three filters: the UPN_SUFFIX column, the
					// current domain, and this logon-name field's layout id.
					Criteria crit = new Criteria(Column.getColumn("FcOrgAttributeVals", "COL_NAME"), "UPN_SUFFIX", 0); // NO I18N
					crit = crit.and(new Criteria(Column.getColumn("FcOrgAttributeVals", "DOMAIN_NAME"), domainName, 0));  // NO I18N
					crit = crit.and(new Criteria(Column.getColumn("FcOrgAttributeVals", "LAYOUT_FIELD_ID"), ((FcLogonName)iComponent).getLayoutFieldId(), 0));  // NO I18N

					DataObject dObj;
					try {
						dObj = CommonUtil.getCachedPersistence().get("FcOrgAttributeVals", crit); // NO I18N
						FcOption selectedOption = null;
						final Iterator ite = dObj.getRows("FcOrgAttributeVals");  // NO I18N
						while(ite.hasNext()){
							final Row r = (Row)ite.next();
							final String value =( (String)r.get("VALUE")) !=null ?(String)r.get("VALUE") : "";
							final String label =( (String)r.get("LABEL")) !=null ?(String)r.get("LABEL") : "";
							final String columnName =( (String)r.get("COL_NAME")) !=null ?(String)r.get("COL_NAME") : "";
							// IS_SELECTED and IS_EDITED are unboxed directly, while a missing
							// IS_USER_TYPED_VALUE defaults to false.
							final boolean isSelected = (Boolean)r.get("IS_SELECTED");   // NO I18N
							final boolean isUserTypedValue = (r.get("IS_USER_TYPED_VALUE") !=null)?(Boolean)r.get("IS_USER_TYPED_VALUE") : false ;
							final boolean isEdited = (Boolean)r.get("IS_EDITED");

							// A user-typed value is recorded on the suffix even when it is not
							// edited. When several rows are typed, the last one wins.
							if(isUserTypedValue)
							{
								logonName.setUserTypedValue(value);
							}
							// Only edited rows with a non-empty value become options. Unedited
							// rows can still supply the typed value or the selected option.
							if(!(value.equals("")) && isEdited){
								final FcOption optionObject = new FcOption(value,label,isSelected);
								availableFcOptionList.add(optionObject);
							}

							// A typed and selected row is kept aside so it can be appended after
							// the list is built, unless an equal value is already present.
							if(isUserTypedValue && isSelected)
							{
								selectedOption = new FcOption(value,label,isSelected);
							}				
						}
						// With no saved edited values, options come from domain attribute rows
						// instead, as in the else branch below.
						if(availableFcOptionList.size() == 0){
							dataObj = AdminUtil.comboAttribs(logonName.getColumnName(),domainName);
							if(dataObj != null && !(dataObj.isEmpty())){
								final Iterator it = dataObj.getRows("ADSMOrgAttributes");
								while(it.hasNext())
								{
									final Row r = (Row)it.next();
									final String displayName = rb.getString((String)r.get("ORG_ATTRIB_NAME"));
									boolean isSelectedValue=false;
									// The DNS-name match is preselected only when no saved row was
									// both typed and selected.
									if(selectedOption == null && displayName.equalsIgnoreCase(domainDNSName))
									{ 
										isSelectedValue = true;
										logonName.setUserTypedValue(displayName);
									}
									final FcOption optionObject = new FcOption(rb.getString(displayName),domainName,isSelectedValue);
									availableFcOptionList.add(optionObject);	

								}
								// If nothing matched the DNS name and no typed value exists, the
								// first option becomes selected. For example, with options "a" and
								// "b" and an empty typed value, "a" is marked selected and its
								// value becomes the typed value.
								if(logonName.getUserTypedValue().equals("") && !(availableFcOptionList.isEmpty()) )
								{
									final FcOption fcOpt = availableFcOptionList.get(0);
									fcOpt.setIsSelected(true);
									logonName.setUserTypedValue(fcOpt.getValue());
								}
							}	
						}
						// The duplicate test compares values ignoring case. With options "Sales"
						// and "hr" and a saved selected value "HR", a match is found and no second
						// entry is added.
						final int len =availableFcOptionList.size();
						boolean duplicateCheck = false;
						if(selectedOption != null)
						{
							for(int i =0; i<len; i++)
							{
								final FcOption fcOpt = availableFcOptionList.get(i);
								if(fcOpt.getValue().equalsIgnoreCase(selectedOption.getValue()))
								{
									duplicateCheck = true;
								}
							}
							if(!duplicateCheck)
							{
								availableFcOptionList.add(selectedOption);
							}					      
						}  
					} catch (final Exception e) {
						e.printStackTrace();
					}

				}

			}
			else
			{
				// Runs when the suffix has no options, so the list is built from domain attribute
				// rows. Each option takes the translated attribute name as value and domainName as
				// label.
				try {
					dataObj = AdminUtil.comboAttribs(logonName.getColumnName(),domainName);
					if(dataObj != null && !(dataObj.isEmpty()))
					{
						final Iterator it = dataObj.getRows("ADSMOrgAttributes");
						while(it.hasNext())
						{
							final Row r = (Row)it.next();
							final String displayName = rb.getString((String)r.get("ORG_ATTRIB_NAME"));
							boolean isSelected =  false;
							// Every row whose translated name equals the domain DNS name, ignoring
							// case, is marked selected and becomes the typed value. A later match
							// overwrites the typed value.
							if(displayName.equalsIgnoreCase(domainDNSName))
							{ 
								isSelected = true;
								logonName.setUserTypedValue(displayName);
							}
							final FcOption optionObject = new FcOption(displayName,domainName,isSelected);
							availableFcOptionList.add(optionObject);	

						}
						if(logonName.getUserTypedValue().equals("") && !(availableFcOptionList.isEmpty()) )
						{
							final FcOption fcOpt = availableFcOptionList.get(0);
							fcOpt.setIsSelected(true);
							logonName.setUserTypedValue(fcOpt.getValue());
						}
					}

				} catch (final Exception e) {
					e.printStackTrace();
				}
				// The list is stored back even when the lookup failed, leaving the suffix with
				// whatever options were added before the error.
				logonName.setFcOptionList(availableFcOptionList);
			}
		}
	}

	/**
	 * @param columnName the columnName to set
	 */
	public void setColumnName(final String columnName) {
		this.columnName = columnName;
	}

	/**
	 * @return the columnName
	 */
	public String getColumnName() {
		return columnName;
	}
}

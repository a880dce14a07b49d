/*
 * Holds one label/value pair and a list of selectable options for a layout field whose value is a
 * Lync server. It moves that pair between the layout table, JSON, the field's directory attribute,
 * CSV rows and a bulk layout table. A component is filled either from its persisted layout row,
 * with options fetched by domain, or from a JSON object with "label", "value" and "FcOption" keys.
 * serializeToJSONObject writes those same keys, so the two forms round-trip. Every
 * attribute-related method reads only the first entry of the field's attribute list, so the field
 * must carry at least one attribute.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LyncServerHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcLyncServer extends Component
{

	/**
	 * Starts empty rather than null, which matters because hasEmptyValue and isUserChangedValue
	 * call methods on value directly.
	 */
	private String label = "";
	private String value = "";
	/**
	 * Carried through JSON only; addRow and updateRow never persist these options.
	 */
	private ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();

	@Override
	public void init(FcLayoutField fcLayoutField)
	{
		// Passing an empty JSON object makes the two-argument init take the database path.
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		super.init(fcLayoutField);
		// An empty object selects the database lookup; any non-empty object is parsed instead. The
		// base init runs first in both cases.
		if (fcComponentJsonObject.length() == 0)
		{
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try
			{
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				// When no layout row exists, label and value keep their current values, which are
				// empty on a fresh instance.
				if (!dataObject.isEmpty())
				{
					Row r = dataObject.getFirstRow(layoutDatatableName);
					label = (String) r.get("LABEL");
					value = (String) r.get("VALUE");
				}
				// Options are fetched only for a non-empty domain name; otherwise the list is left
				// as is. A failure here is printed and swallowed, so label and value may already
				// be set while the options are not.
				if (fcLayoutField.getDomainName() != null && !fcLayoutField.getDomainName().equals(""))
				{
					setFcOptionList(FcLayoutUtil.getLyncServers(fcLayoutField.getDomainName(),fcLayoutField.getAdventNetResourceBundle()));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			init(fcComponentJsonObject);
		}
	}

	@Override
	public void init(JSONObject fcComponentJsonObject)
	{
		try
		{
			// getString throws when a key is missing, and the catch below keeps whatever was
			// assigned before the failure.
			label = fcComponentJsonObject.getString("label");
			value = fcComponentJsonObject.getString("value");
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			// The list is replaced before the loop, so a bad entry midway leaves a partly filled
			// new list.
			fcOptionList = new ArrayList<FcOption>();
			for (int i = 0; i < fcOptionsJsonArr.length(); i++)
			{
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				// Each option needs all three keys; the constructor takes value first and label
				// second.
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
				fcOptionList.add(fcOption);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject()
	{
		JSONObject fcComponentJsonObject = new JSONObject();
		try
		{
			// These keys mirror those read by init(JSONObject), so the output can be fed straight
			// back in.
			fcComponentJsonObject.put("label", this.label);
			fcComponentJsonObject.put("value", this.value);
			JSONArray fcOptionArray = new JSONArray();
			for (int i = 0; i < fcOptionList.size(); i++)
			{
				FcOption fcOption = fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			fcComponentJsonObject.put("FcOption", fcOptionArray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return fcComponentJsonObject;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
	{
		// The new layout row is keyed by the field row's LAYOUT_FIELD_ID and stores only label and
		// value.
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("LABEL", label);
		r.set("VALUE", value);
		dataObj.addRow(r);
	}

	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException
	{
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try
		{
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			// A missing field row is recorded in errorHandler under the field id before returning
			// false.
			if (fieldsRow == null)
			{
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
			Row r = dataObj.getRow(layoutDatatableName, cri);
			// A missing layout row returns false without recording any error entry.
			if (r == null)
			{
				return false;
			}
			r.set("LABEL", label);
			r.set("VALUE", value);
			dataObj.updateRow(r);
			return true;
		}
		catch (Exception e)
		{
			// Any other failure is printed and reported as false.
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField)
	{
		boolean returnValue = false;
		// The cast requires the other field's component to be an FcLyncServer too. The comparison
		// ignores case, so "SRV1" against "srv1" counts as unchanged.
		FcLyncServer toClientC = ((FcLyncServer) toClientField.getIComponent());
		String toClientValue = toClientC.getValue();
		String fromClientValue = getValue();
		if (!fromClientValue.equalsIgnoreCase(toClientValue))
		{
			returnValue = true;
		}
		return returnValue;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField)
	{
		Long componentId = userDataField.getComponentId();
		// Only a user field with component id 54 overrides the template's value and label; any
		// other id leaves the template untouched.
		if (componentId.intValue() == 54)
		{
			FcLyncServer userC = (FcLyncServer) userDataField.getIComponent();
			setValue(userC.getValue());
			setLabel(userC.getLabel());
			logg.log(Level.INFO, " Apply Template User field update over the template value " + this.value);
		}
		return;
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification )
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);


		//On creation an empty value is not sent to AD
		if( !isModification && hasEmptyValue() )
		{
			// On modification an empty value is passed through as an empty string rather than
			// null.
			fcAttribute.setAttributeValue( null );
		}
		else
		{
			fcAttribute.setAttributeValue(value);
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// An empty value is handed on as null.
		if( !hasEmptyValue() )
		{
			fcAttribute.setAttributeValue( value );
		}
		else
		{
			fcAttribute.setAttributeValue( null );
		}
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception
	{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Each header whose name matches the attribute's LDAP name, ignoring case, copies the
		// value at the same index. With repeated headers the last match wins, and every match is
		// added to filledheaders.
		for(int i=0;i<headerVector.size() ;i++)
		{
			String headerLdapName = headerVector.get(i).toString();
			if(fcAttribute.getAttribLdapName().equalsIgnoreCase(headerLdapName))
			{
				value = valueVector.get(i).toString();
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt( FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId )throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Custom fields and null or empty values write nothing.
		if( !fcLayoutField.getIsCustomField() && value != null && !value.equals("") )
		{
			String bulkLayoutTableName = fcAttribute.getBulkLayoutTableName();
			if( bulkLayoutTableName != null && !bulkLayoutTableName.equals("") )
			{
				// Any existing row for this object index id and type is reused; otherwise a new
				// one keyed by those two columns is added. The value is then written into the
				// attribute's column.
				Row row = FcLayoutUtil.getObjectIndexRow( dataObj,bulkLayoutTableName, objectIndexId, objectIndexType );
				if( row == null )
				{
					row =  new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);
				}
				row.set( fcAttribute.getAttribColumnName(), value );
				dataObj.updateRow( row );
			}
		}
	}

	@Override
	public void updateRowForDeletion(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId ) throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if( !fcLayoutField.getIsCustomField()  )
		{
			String bulkLayoutTableName = fcAttribute.getBulkLayoutTableName();
			if( bulkLayoutTableName != null && !bulkLayoutTableName.equals("") )
			{
				Row row = FcLayoutUtil.getObjectIndexRow( dataObj,bulkLayoutTableName, objectIndexId, objectIndexType );
				if( row != null )
				{
					// Clearing writes an empty string rather than null into the attribute's
					// column.
					row.set( fcAttribute.getAttribColumnName(), "" );
				}
				dataObj.updateRow(row);
			}
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
	{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttribute.getBulkLayoutTableName();
		// Only the first row of the bulk table is read, and only when the table is present in the
		// data object.
		if( bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName) )
		{
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null )
			{
				// A null column still sets value to "" but returns false; any non-null column
				// returns true.
				if( row.get( fcAttribute.getAttribColumnName() ) != null )
				{
					hasValue = true;
				}
				value = ( row.get( fcAttribute.getAttribColumnName() ) == null ? "" : (String)row.get( fcAttribute.getAttribColumnName() ));
			}
		}
		return hasValue;
	}

	@Override
	public boolean hasEmptyValue()
	{
		// Only the exact empty string counts as empty; whitespace does not, and a null value would
		// throw here.
		if( value.equalsIgnoreCase(""))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);

		String ldapName = fcAttribute.getAttribLdapName();
		ArrayList valueList = (ArrayList) valuesList.get(ldapName);
		boolean isLcsOrLyncEnabled = false;
		// The directory value is used only when the first msRTCSIP-UserEnabled value is "1" or
		// "true" in any case. For example, "TRUE" enables it, while "0" or a missing attribute
		// leaves everything untouched.
		ArrayList lyncEnabledValueList = (ArrayList) valuesList.get("msRTCSIP-UserEnabled");
		if(lyncEnabledValueList != null && lyncEnabledValueList.size() > 0)
        {
        	String valueString = (String)lyncEnabledValueList.get(0);
        	if("1".equals(valueString)|| "true".equalsIgnoreCase(valueString))
        	{
        		isLcsOrLyncEnabled = true;
        	}
        }
		if (valueList != null && isLcsOrLyncEnabled) 
		{
			// Only the first directory value is used.
			String adValue = (String) valueList.get(0);
			String value = null;
			// When server properties are found, their FQDN becomes the value; otherwise the raw
			// directory value is used. The label always holds the raw value.
			Properties lcsServerDetails = LyncServerHandler.getLyncServerProperties(adValue);
			if(lcsServerDetails != null)
			{
				value = lcsServerDetails.getProperty("FQDN");
			}
			else
			{
				value = adValue;
			}
			// The clone receives the pair and is stored under the field id, so the directory data
			// reaches the container whatever showADValue is. This component itself changes only
			// when showADValue is true.
			FcLayoutField adField = fcLayoutField.clone();
			((FcLyncServer)adField.getIComponent()).setLabel(adValue);
			((FcLyncServer)adField.getIComponent()).setValue(value);
			adDataContainer.put(adField.getFieldId(), adField);
			if(showADValue)
			{
				setLabel(adValue);
				setValue(value);
			}
		}
		return;
	}

	@Override
	public void fillMgmtRuleValue( JSONObject valueObj )
	{

	}

	@Override
	public boolean isConditionSatisfied( JSONObject valueObj, int matchCriteriaId )
	{
		// Always false, so rule conditions never match this component.
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue( AdventNetResourceBundle rb, boolean canAddHelpTxt )
	{
		return getRuleFieldListDefaultDisplayValue( rb, canAddHelpTxt );
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue( AdventNetResourceBundle rb, boolean canAddHelpTxt )
	{
		// The rule display shows value, not label.
		return getValue();
	}

	public void setValue(String userValue)
	{
		value = userValue;
	}

	public String getValue()
	{
		return value;
	}

	public void setLabel(String userValue)
	{
		label = userValue;
	}

	public String getLabel()
	{
		return label;
	}

	public ArrayList<FcOption> getFcOptionList()
	{
		// Returns the live list, so changes made by the caller affect this component.
		return fcOptionList;
	}

	public void setFcOptionList(ArrayList<FcOption> userValue)
	{
		// A null list is ignored and the current list is kept.
		if (userValue != null)
		{
			fcOptionList = userValue;
		}
	}
}

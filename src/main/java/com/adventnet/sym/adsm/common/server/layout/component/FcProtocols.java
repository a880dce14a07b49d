/*
 * A form-layout component that holds four mail-protocol settings (OWA/HTTP, POP3, IMAP4, MAPI) and
 * moves them between the layout table, JSON, the client form, directory values, CSV input and
 * bulk-management rows. Each protocol has three flags: enabled, empty (no value supplied) and
 * authorized. init fills the flags from a table row or from JSON written by serializeToJSONObject.
 * addRow and updateRow write them back with the empty flags packed into a STATES string. Text from
 * the directory or a CSV is turned into flags by getProtocolValues through substring matching.
 * hasEmptyValue drives most decisions about whether the field is written at all.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcProtocols extends Component
{
	/**
	 * Enabled flags start as true, so a protocol that is never loaded or parsed reads as enabled.
	 */
	private boolean owaEnabled = true;
	private boolean pop3Enabled = true;
	private boolean imap4Enabled = true;
	private boolean mapiEnabled = true;
	/**
	 * Empty flags mark a protocol with no value. In the STATES column, 0 means empty and 1 means
	 * set.
	 */
	private boolean isEmptyOwa = false;
	private boolean isEmptyPop3 = false;
	private boolean isEmptyImap4 = false;
	private boolean isEmptyMapi = false;
	/**
	 * Authorization flags are set only by setAuthorizationDetails or by the JSON form of init.
	 * They travel in JSON but are never written to the layout table.
	 */
	private boolean isOwaAuthorized = true;
	private boolean isPop3Authorized = true;
	private boolean isImap4Authorized = true;
	private boolean isMapiAuthorized = true;
	/**
	 * Set by isUserChangedValue when the client turned a protocol off that this copy has on. While
	 * true, hasEmptyValue returns false even if all four protocols are empty.
	 */
	private boolean defaultValueUserInput = false;
	
	@Override
	public void init(FcLayoutField fcLayoutField)
	{
		// Passing an empty JSONObject sends init down the database branch.
		init(fcLayoutField , new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		super.init(fcLayoutField);
		// An empty JSON object means the state is read from the layout table by layout field id.
		// Otherwise it is restored from the keys written by serializeToJSONObject.
		if(fcComponentJsonObject.length() == 0)
		{
			Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName,"LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try
			{
				DataObject dataObject = CommonUtil.getPersistence().get(this.layoutDatatableName, cri);
				if(!dataObject.isEmpty())
				{
					Row r = dataObject.getFirstRow(this.layoutDatatableName);
					// The casts unbox Boolean values, so a null column throws
					// NullPointerException. The catch below then leaves the remaining flags at
					// their defaults.
					this.owaEnabled = (Boolean)r.get("OWA_ENABLED");
					this.pop3Enabled = (Boolean)r.get("POP3_ENABLED");
					this.imap4Enabled = (Boolean)r.get("IMAP4_ENABLED");
					this.mapiEnabled = (Boolean)r.get("MAPI_ENABLED");
					// STATES holds four comma-separated digits in the order OWA, POP3, IMAP4,
					// MAPI, as written by addRow. For example, "0,1,1,0" marks OWA and MAPI empty
					// and POP3 and IMAP4 set. A value with fewer than four parts throws, and that
					// is caught below. A null or blank value leaves all empty flags false.
					String dbString = (String)r.get("STATES"); 
					if(dbString != null && !dbString.equals(""))
					{
						String[] states = dbString.split(","); 
						this.isEmptyOwa = Integer.parseInt(states[0])==0;
						this.isEmptyPop3 = Integer.parseInt(states[1])==0;
						this.isEmptyImap4 = Integer.parseInt(states[2])==0;
						this.isEmptyMapi = Integer.parseInt(states[3])==0;
					}	
				}
				else
				{
					// With no stored row, all four protocols are marked empty, and the enabled
					// flags keep their true defaults.
					this.isEmptyOwa = true;
					this.isEmptyPop3 = true;
					this.isEmptyImap4 = true;
					this.isEmptyMapi = true;
				}
			}
			catch (Exception e)
			{
				// Any failure only prints a stack trace, so the component keeps whatever was
				// assigned before the failure.
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				// getBoolean throws when a key is missing, which stops the remaining assignments.
				// The empty flags use optBoolean with false as the default, and
				// defaultValueUserInput is read only if present, so those keys may be absent.
				this.owaEnabled = fcComponentJsonObject.getBoolean("owaEnabled");
				this.pop3Enabled = fcComponentJsonObject.getBoolean("pop3Enabled");
				this.imap4Enabled = fcComponentJsonObject.getBoolean("imap4Enabled");
				this.mapiEnabled = fcComponentJsonObject.getBoolean("mapiEnabled");
				this.isOwaAuthorized = fcComponentJsonObject.getBoolean("isOwaAuthorized");
				this.isPop3Authorized = fcComponentJsonObject.getBoolean("isPop3Authorized");
				this.isImap4Authorized = fcComponentJsonObject.getBoolean("isImap4Authorized");
				this.isMapiAuthorized = fcComponentJsonObject.getBoolean("isMapiAuthorized");
				this.isEmptyOwa = fcComponentJsonObject.optBoolean("isEmptyOwa", false);
				this.isEmptyMapi = fcComponentJsonObject.optBoolean("isEmptyMapi", false);
				this.isEmptyImap4 = fcComponentJsonObject.optBoolean("isEmptyImap4", false);
				this.isEmptyPop3 = fcComponentJsonObject.optBoolean("isEmptyPop3", false);
				if(fcComponentJsonObject.has("defaultValueUserInput"))
				{
					defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public JSONObject serializeToJSONObject()
	{
		// The keys match the ones the JSON branch of init reads, so a serialized component
		// round-trips, including the authorization flags.
		JSONObject fcProtocolsJsonObject = new JSONObject() ;
		try
		{
			fcProtocolsJsonObject.put("owaEnabled", this.owaEnabled);
			fcProtocolsJsonObject.put("pop3Enabled", this.pop3Enabled);
			fcProtocolsJsonObject.put("imap4Enabled", this.imap4Enabled);
			fcProtocolsJsonObject.put("mapiEnabled", this.mapiEnabled);
			fcProtocolsJsonObject.put("isOwaAuthorized", this.isOwaAuthorized);
			fcProtocolsJsonObject.put("isPop3Authorized", this.isPop3Authorized);
			fcProtocolsJsonObject.put("isImap4Authorized", this.isImap4Authorized);
			fcProtocolsJsonObject.put("isMapiAuthorized", this.isMapiAuthorized);
			fcProtocolsJsonObject.put("isEmptyOwa", this.isEmptyOwa);
			fcProtocolsJsonObject.put("isEmptyImap4", this.isEmptyImap4);
			fcProtocolsJsonObject.put("isEmptyPop3", this.isEmptyPop3);
			fcProtocolsJsonObject.put("isEmptyMapi", this.isEmptyMapi);
			fcProtocolsJsonObject.put("defaultValueUserInput", this.defaultValueUserInput);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return fcProtocolsJsonObject;
	}

	@Override
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails)
	{
		try
		{
			// The field is marked component-level authorized first. Any protocol key missing from
			// authorizationDetails counts as authorized, and HTTP_PROTOCOL controls the OWA flag.
			fcLayoutField.setIsComponentLevelAuthorized(true);
			this.isOwaAuthorized = (authorizationDetails.has("HTTP_PROTOCOL") ? authorizationDetails.getBoolean("HTTP_PROTOCOL") : true) ;
			this.isPop3Authorized = (authorizationDetails.has("POP3_PROTOCOL") ? authorizationDetails.getBoolean("POP3_PROTOCOL") : true) ;
			this.isImap4Authorized = (authorizationDetails.has("IMAP4_PROTOCOL") ? authorizationDetails.getBoolean("IMAP4_PROTOCOL") : true) ;
			this.isMapiAuthorized = (authorizationDetails.has("MAPI_PROTOCOL") ? authorizationDetails.getBoolean("MAPI_PROTOCOL") : true) ;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
	{
		// Builds a new layout-table row linked to the field row's LAYOUT_FIELD_ID and adds it to
		// the supplied DataObject.
		Row r = new Row(this.layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("OWA_ENABLED", this.owaEnabled);
		r.set("POP3_ENABLED", this.pop3Enabled);
		r.set("IMAP4_ENABLED", this.imap4Enabled);
		r.set("MAPI_ENABLED", this.mapiEnabled);
		// Encodes the empty flags as 0 (empty) or 1 (set). For example, only OWA empty gives
		// "0,1,1,1". The order must match the index parsing in init.
		String states="";
		if(this.isEmptyOwa)
		{
			states +="0";	
		}
		else
		{
			states +="1";
		}
		states +=",";
		if(this.isEmptyPop3)
		{
			states +="0";
		}
		else
		{
			states +="1";
		}
		states +=",";
		if(this.isEmptyImap4)
		{
			states +="0";	
		}
		else
		{
			states +="1";
		}
		states +=",";
		if(this.isEmptyMapi)
		{
			states +="0";
		}
		else
		{
			states +="1";
		}
		r.set("STATES", states);
		dataObj.addRow(r);
	}

	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException
	{
		// Finds the FcLayoutFields row by FIELD_ID first, because the component row is keyed by
		// that row's LAYOUT_FIELD_ID, not by the field id.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try
		{
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			// A missing field row records a FIELD_UNAVAILABILITY entry under the field id in
			// errorHandler and reports failure.
			if(fieldsRow == null)
			{
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			cri = new Criteria(Column.getColumn(this.layoutDatatableName,"LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"), 0);
			Row r = dataObj.getRow(this.layoutDatatableName, cri);
			// A missing component row reports failure without adding anything to errorHandler.
			if(r == null)
			{
				return false;
			}
			r.set("OWA_ENABLED", this.owaEnabled);
			r.set("POP3_ENABLED", this.pop3Enabled);
			r.set("IMAP4_ENABLED", this.imap4Enabled);
			r.set("MAPI_ENABLED", this.mapiEnabled);
			// Same 0/1 encoding and order as addRow. Both must stay in step with the parsing in
			// init.
			String states="";
			if(this.isEmptyOwa)
			{
				states +="0";	
			}
			else
			{
				states +="1";
			}
			states +=",";
			if(this.isEmptyPop3)
			{
				states +="0";
			}
			else
			{
				states +="1";
			}
			states +=",";
			if(this.isEmptyImap4)
			{
				states +="0";	
			}
			else
			{
				states +="1";
			}
			states +=",";
			if(this.isEmptyMapi)
			{
				states +="0";
			}
			else
			{
				states +="1";
			}
			r.set("STATES", states);
			dataObj.updateRow(r);
		}
		catch (Exception e)
		{
			// Any exception reports failure. The row may already hold some of the new values at
			// that point.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField)
	{
		// A protocol counts as changed only when at least one side has a value and the enabled
		// flags differ. If both copies have OWA empty, differing OWA flags are ignored. If the
		// client has POP3 set to true and this copy false, the method returns true.
		boolean returnValue = false;
		FcProtocols toClientC = (FcProtocols) toClientField.getIComponent();
		if(((!toClientC.getIsEmptyOwa()) || !this.getIsEmptyOwa()) && toClientC.getOwaEnabled() != this.getOwaEnabled())
		{
			returnValue = true;
			// Side effect: when the client has the protocol off and this copy has it on,
			// defaultValueUserInput is set. That keeps hasEmptyValue false later even if every
			// protocol is empty.
			if(!toClientC.getOwaEnabled() && this.getOwaEnabled())
			{
				this.defaultValueUserInput = true;
			}
		}
		if(((!toClientC.getIsEmptyPop3()) || !this.getIsEmptyPop3()) && toClientC.getPop3Enabled() != this.getPop3Enabled())
		{
			returnValue = true;
			if(!toClientC.getPop3Enabled() && this.getPop3Enabled())
			{
				this.defaultValueUserInput = true;
			}
		}
		if(((!toClientC.getIsEmptyImap4()) || !this.getIsEmptyImap4()) && toClientC.getImap4Enabled() != this.getImap4Enabled())
		{
			returnValue = true;
			if(!toClientC.getImap4Enabled() && this.getImap4Enabled())
			{
				this.defaultValueUserInput = true;
			}
		}
		if(((!toClientC.getIsEmptyMapi()) || !this.getIsEmptyMapi()) && toClientC.getMapiEnabled() != this.getMapiEnabled())
		{
			returnValue = true;
			if(!toClientC.getMapiEnabled() && this.getMapiEnabled())
			{
				this.defaultValueUserInput = true;
			}
		}
		return returnValue;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField)
	{
		// Only when the user field's component id is 34 are the enabled and empty flags copied
		// over the template values. Authorization flags and defaultValueUserInput are not copied.
		// The cast on the next line assumes that field carries an FcProtocols.
		Long componentId = userDataField.getComponentId();
		if(componentId.intValue() == 34)
		{
			FcProtocols userC = (FcProtocols) userDataField.getIComponent();
			this.setOwaEnabled(userC.getOwaEnabled());
			this.setPop3Enabled(userC.getPop3Enabled());
			this.setImap4Enabled(userC.getImap4Enabled());
			this.setMapiEnabled(userC.getMapiEnabled());
			this.setIsEmptyOwa(userC.getIsEmptyOwa());
			this.setIsEmptyPop3(userC.getIsEmptyPop3());
			this.setIsEmptyImap4(userC.getIsEmptyImap4());
			this.setIsEmptyMapi(userC.getIsEmptyMapi());
			logg.log(Level.INFO," Apply Template User field update over the template value "+this.getOwaEnabled()+this.getPop3Enabled()+this.getImap4Enabled()+this.getMapiEnabled());
		}
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification)
	{
		// Only the first attribute of the field is used, so the list must not be empty.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// On creation with nothing supplied, the attribute is cleared to null. On modification the
		// four flags are always sent, even if every protocol is empty.
		if(!isModification && this.hasEmptyValue())
		{
			fcAttribute.setAttributeValue(null);
		}
		else
		{
			//set HTTP/OWA , POP3, IMAP4, MAPI
			JSONObject protocolObject = new JSONObject();
			try
			{
				// These keys (isOwaEnabled and so on) differ from the isOwa-style keys returned by
				// getProtocolValues.
				protocolObject.put("isOwaEnabled", this.getOwaEnabled());	
				protocolObject.put("isPop3Enabled", this.getPop3Enabled());
				protocolObject.put("isImap4Enabled", this.getImap4Enabled());
				protocolObject.put("isMapiEnabled", this.getMapiEnabled());		
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			fcAttribute.setAttributeValue(protocolObject);
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Produces, for example, "OWA : true, POP3 : false, IMAP4 : true, MAPI : true". The MAPI
		// part is left out when the field id is 4054.
		if(!this.hasEmptyValue())
		{
			String displayStr ="OWA : "+this.getOwaEnabled()+", POP3"+" : "+this.getPop3Enabled()+", IMAP4 : "+this.getImap4Enabled();
			if(!fcLayoutField.getFieldId().equals(4054L))
			{
				displayStr +=", MAPI : "+this.getMapiEnabled();
			}
			fcAttribute.setAttributeValue(displayStr);
		}
		else
		{
			fcAttribute.setAttributeValue(null);
		}
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception
	{
		// Each header whose name equals the attribute's LDAP name, ignoring case, is parsed. If
		// several headers match, later ones override earlier ones for the protocols they mention.
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		for (int i = 0; i < headerVector.size(); i++)
		{
			String headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName))
			{
				// Relies on valueVector being aligned index-for-index with headerVector.
				String value = valueVector.get(i).toString();
				JSONObject valuesObj = getProtocolValues(value);
				try
				{
					// Only protocols recognised in the text are assigned and marked non-empty. The
					// rest keep their current enabled and empty flags.
					if(valuesObj.has("isOwa"))
					{
						this.owaEnabled = valuesObj.getBoolean("isOwa");
						this.isEmptyOwa = false;
					}
					if(valuesObj.has("isPop3"))
					{
						this.pop3Enabled = valuesObj.getBoolean("isPop3");
						this.isEmptyPop3 = false;
					}
					if(valuesObj.has("isImap4"))
					{
						this.imap4Enabled = valuesObj.getBoolean("isImap4");
						this.isEmptyImap4 = false;
					}
					if(valuesObj.has("isMapi"))
					{
						this.mapiEnabled = valuesObj.getBoolean("isMapi");
						this.isEmptyMapi = false;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				// The header counts as filled even when getProtocolValues recognised no protocol
				// in the value.
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Custom fields and fully empty values write nothing. Otherwise all four protocols are
		// written, even one whose own empty flag is set, using its current enabled flag.
		if(!fcLayoutField.getIsCustomField() && !this.hasEmptyValue())
		{
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
			{
				// One row per protocol, each with the same object index id and type and a text
				// token in the attribute column. fillFromBulkLayoutTable reads these tokens back.
				Row owaRow = new Row(bulkLayoutTableName);
				owaRow.set("OBJECT_INDEX_ID", objectIndexId);
				owaRow.set("OBJECT_INDEX_TYPE", objectIndexType);
				if(this.owaEnabled)
				{
					owaRow.set(fcAttr.getAttribColumnName(), "OWA_ENABLED");
				}
				else
				{
					owaRow.set(fcAttr.getAttribColumnName(), "OWA_DISABLED");
				}
				
				Row pop3Row = new Row(bulkLayoutTableName);
				pop3Row.set("OBJECT_INDEX_ID", objectIndexId);
				pop3Row.set("OBJECT_INDEX_TYPE", objectIndexType);
				if(this.pop3Enabled)
				{
					pop3Row.set(fcAttr.getAttribColumnName(), "POP3_ENABLED");
				}
				else
				{
					pop3Row.set(fcAttr.getAttribColumnName(), "POP3_DISABLED");
				}
				
				Row imap4Row = new Row(bulkLayoutTableName);
				imap4Row.set("OBJECT_INDEX_ID", objectIndexId);
				imap4Row.set("OBJECT_INDEX_TYPE", objectIndexType);
				if(this.imap4Enabled)
				{
					imap4Row.set(fcAttr.getAttribColumnName(), "IMAP4_ENABLED");
				}
				else
				{
					imap4Row.set(fcAttr.getAttribColumnName(), "IMAP4_DISABLED");
				}
				
				Row mapiRow = new Row(bulkLayoutTableName);
				mapiRow.set("OBJECT_INDEX_ID", objectIndexId);
				mapiRow.set("OBJECT_INDEX_TYPE", objectIndexType);
				if(this.mapiEnabled)
				{
					mapiRow.set(fcAttr.getAttribColumnName(), "MAPI_ENABLED");
				}
				else
				{
					mapiRow.set(fcAttr.getAttribColumnName(), "MAPI_DISABLED");
				}
				
				dataObj.addRow(owaRow);
				dataObj.addRow(pop3Row);
				dataObj.addRow(imap4Row);
				dataObj.addRow(mapiRow);
			}
		}	
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
	{
		// Every row of the bulk table in the DataObject is read, whatever its object index. Each
		// recognised token sets one protocol's flag, and the last row seen for a protocol wins.
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();	
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
		{
			Iterator it = dataObj.getRows(bulkLayoutTableName);
			while (it.hasNext())
			{
				Row r = (Row)it.next();
				if(r != null)
				{
					String value = (String)r.get(fcAttr.getAttribColumnName());
					// Any non-null row sets hasValue, even if its token matches none of the eight
					// known values.
					hasValue = true;
					if("OWA_ENABLED".equals(value))
					{
						this.owaEnabled = true;
					}
					else if("OWA_DISABLED".equals(value))
					{
						this.owaEnabled = false;
					}
					else if("POP3_ENABLED".equals(value))
					{
						this.pop3Enabled = true;
					}
					else if("POP3_DISABLED".equals(value))
					{
						this.pop3Enabled = false;
					}
					else if("IMAP4_ENABLED".equals(value))
					{
						this.imap4Enabled = true;
					}
					else if("IMAP4_DISABLED".equals(value))
					{
						this.imap4Enabled = false;
					}
					else if("MAPI_ENABLED".equals(value))
					{
						this.mapiEnabled = true;
					}
					else if("MAPI_DISABLED".equals(value))
					{
						this.mapiEnabled = false;
					}
					// All four empty flags are cleared after each row, not just the one whose
					// token matched. So a single OWA row makes the other three protocols count as
					// set with their current flags.
					this.setIsEmptyOwa(false);
					this.setIsEmptyPop3(false);
					this.setIsEmptyImap4(false);
					this.setIsEmptyMapi(false);
				}
			}
			// A modify-object template category counts as having a value even when no rows were
			// read and every protocol is still empty.
			if(!hasEmptyValue() || FcLayoutUtil.isModifyObjectCategory(templateCategoryId))
			{
				hasValue = true;
			}
		}
		return hasValue;
	}

	@Override
	public boolean hasEmptyValue()
	{
		// Empty means every protocol is empty and defaultValueUserInput is false. A single
		// protocol with a value, for example MAPI only, makes the field non-empty.
		if(this.getIsEmptyOwa() && this.getIsEmptyImap4() && this.getIsEmptyMapi() && this.getIsEmptyPop3() && !this.defaultValueUserInput)
		{
			return true;
		}
		return false;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// The directory values under the attribute's LDAP name are a list of strings. Each one is
		// parsed, and later entries override earlier ones for the same protocol.
		ArrayList valueList  = (ArrayList) valuesList.get(fcAttribute.getAttribLdapName());
		// Protocols that no directory entry mentions default to enabled.
		boolean isOwa = true;
		boolean isPop3 = true;
		boolean isImap4 = true;
		boolean isMapi = true;
		// The directory view is written into the clone's component and stored in adDataContainer
		// under the field id. Nothing is stored when the list is null or empty.
		FcLayoutField adField = fcLayoutField.clone();
		if(valueList != null && valueList.size()>0)
		{
			for(int i=0;i<valueList.size();i++)
			{	
				// Entries must be strings, because the cast is outside the try block below.
				String ad_protocol = (String) valueList.get(i);
				JSONObject valuesObj = getProtocolValues(ad_protocol);
				try
				{
					if(valuesObj.has("isOwa"))
					{
						isOwa = valuesObj.getBoolean("isOwa");
					}
					if(valuesObj.has("isPop3"))
					{
						isPop3 = valuesObj.getBoolean("isPop3");
					}
					if(valuesObj.has("isImap4"))
					{
						isImap4 = valuesObj.getBoolean("isImap4");
					}
					if(valuesObj.has("isMapi"))
					{
						isMapi = valuesObj.getBoolean("isMapi");
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			((FcProtocols)adField.getIComponent()).setOwaEnabled(isOwa);
			((FcProtocols)adField.getIComponent()).setPop3Enabled(isPop3);
			((FcProtocols)adField.getIComponent()).setImap4Enabled(isImap4);
			((FcProtocols)adField.getIComponent()).setMapiEnabled(isMapi);
			((FcProtocols)adField.getIComponent()).setIsEmptyOwa(false);
			((FcProtocols)adField.getIComponent()).setIsEmptyPop3(false);
			((FcProtocols)adField.getIComponent()).setIsEmptyImap4(false);
			((FcProtocols)adField.getIComponent()).setIsEmptyMapi(false);
			adDataContainer.put(adField.getFieldId(), adField);
			// With showADValue, directory values fill in only the protocols this component has
			// empty. Protocols the user already set are kept.
			if(showADValue)
			{
				if(this.getIsEmptyOwa())
				{
					this.setOwaEnabled(isOwa);
					this.setIsEmptyOwa(false);
				}
				if(this.getIsEmptyPop3())
				{
					this.setPop3Enabled(isPop3);
					this.setIsEmptyPop3(false);
				}
				if(this.getIsEmptyImap4())
				{
					this.setImap4Enabled(isImap4);
					this.setIsEmptyImap4(false);
				}
				if(this.getIsEmptyMapi())
				{
					this.setMapiEnabled(isMapi);
					this.setIsEmptyMapi(false);
				}
			}
		}
	}
	
	/**
	 * Builds a JSON object with isOwa, isPop3, isImap4 and isMapi keys by searching the text for
	 * UserMgmtUtil markers. A key is added only when a marker is found, so a missing key means
	 * unknown. Enable markers are checked before disable markers, so text containing both reads as
	 * enabled. MAPI is matched only by the suffixed marker variants. A null value throws inside
	 * the try and yields an empty object.
	 */
	public JSONObject getProtocolValues(String value)
	{
		JSONObject valueObj =  new JSONObject();
		try
		{
			if(value.indexOf(UserMgmtUtil.HTTP_ENABLE) != -1 || value.indexOf(UserMgmtUtil.HTTP_ENABLE_X07) != -1 || value.indexOf(UserMgmtUtil.HTTP_ENABLE_X10) != -1 || value.indexOf(UserMgmtUtil.HTTP_ENABLE_X13) != -1 || value.indexOf(UserMgmtUtil.HTTP_ENABLE_X16) != -1 )
			{
				valueObj.put("isOwa", true);
			}
			else if(value.indexOf(UserMgmtUtil.HTTP_DISABLE) != -1 || value.indexOf(UserMgmtUtil.HTTP_DISABLE_X07) != -1 || value.indexOf(UserMgmtUtil.HTTP_DISABLE_X10) != -1 || value.indexOf(UserMgmtUtil.HTTP_DISABLE_X13) != -1 || value.indexOf(UserMgmtUtil.HTTP_DISABLE_X16) != -1 )
			{
				valueObj.put("isOwa", false);
			}
			if(value.indexOf(UserMgmtUtil.IMAP4_ENABLE) != -1 || value.indexOf(UserMgmtUtil.IMAP4_ENABLE_X07) != -1 || value.indexOf(UserMgmtUtil.IMAP4_ENABLE_X10) != -1 || value.indexOf(UserMgmtUtil.IMAP4_ENABLE_X13) != -1 || value.indexOf(UserMgmtUtil.IMAP4_ENABLE_X16) != -1 )
			{
				valueObj.put("isImap4", true);
			}
			else if(value.indexOf(UserMgmtUtil.IMAP4_DISABLE) != -1 || value.indexOf(UserMgmtUtil.IMAP4_DISABLE_X07) != -1 || value.indexOf(UserMgmtUtil.IMAP4_DISABLE_X10) != -1 || value.indexOf(UserMgmtUtil.IMAP4_DISABLE_X13) != -1 || value.indexOf(UserMgmtUtil.IMAP4_DISABLE_X16) != -1 )
			{
				valueObj.put("isImap4", false);
			}
			if(value.indexOf(UserMgmtUtil.POP3_ENABLE) != -1 || value.indexOf(UserMgmtUtil.POP3_ENABLE_X07) != -1 || value.indexOf(UserMgmtUtil.POP3_ENABLE_X10) != -1 || value.indexOf(UserMgmtUtil.POP3_ENABLE_X13) != -1 || value.indexOf(UserMgmtUtil.POP3_ENABLE_X16) != -1 )
			{
				valueObj.put("isPop3", true);
			}
			else if(value.indexOf(UserMgmtUtil.POP3_DISABLE) != -1 || value.indexOf(UserMgmtUtil.POP3_DISABLE_X07) != -1 || value.indexOf(UserMgmtUtil.POP3_DISABLE_X10) != -1 || value.indexOf(UserMgmtUtil.POP3_DISABLE_X13) != -1 || value.indexOf(UserMgmtUtil.POP3_DISABLE_X16) != -1 )
			{
				valueObj.put("isPop3", false);
			}
			if(value.indexOf(UserMgmtUtil.MAPI_ENABLE_X07) != -1 || value.indexOf(UserMgmtUtil.MAPI_ENABLE_X10) != -1 || value.indexOf(UserMgmtUtil.MAPI_ENABLE_X13) != -1 || value.indexOf(UserMgmtUtil.MAPI_ENABLE_X16) != -1 )
			{
				valueObj.put("isMapi", true);
			}
			else if(value.indexOf(UserMgmtUtil.MAPI_DISABLE_X07) != -1 || value.indexOf(UserMgmtUtil.MAPI_DISABLE_X10) != -1 || value.indexOf(UserMgmtUtil.MAPI_DISABLE_X13) != -1 || value.indexOf(UserMgmtUtil.MAPI_DISABLE_X16) != -1 )
			{
				valueObj.put("isMapi", false);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return valueObj;
	}
	
	/**
	 * Intentionally does nothing: this component takes no management-rule value.
	 */
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj)
	{
	
	}
	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() 
	{
		// Always empty: this component contributes no AdmpInput entries.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		return admpInputList;
	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId)
	{
		// Always false, for every match criterion.
		return false;
	}
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb , boolean canAddHelpTxt)
	{
		// Each protocol gets the localized enable or disable label. The four lines are joined with
		// " <br>", and MAPI comes last without a break.
		String owaEnabledStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_enable");
		if(!this.owaEnabled)
		{
			owaEnabledStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_disable");
		}
		String pop3EnabledStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_enable");
		if(!this.pop3Enabled)
		{
			pop3EnabledStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_disable");
		}
		String imap4EnabledStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_enable");
		if(!this.imap4Enabled)
		{
			imap4EnabledStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_disable");
		}
		String mapiEnabledStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_enable");
		if(!this.mapiEnabled)
		{
			mapiEnabledStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_disable");
		}
		String returnValue = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_out_look_web_access") +" : "+owaEnabledStr+" <br>";
		returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_pop3") +" : "+pop3EnabledStr+" <br>";
		returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_imap4") +" : "+imap4EnabledStr+" <br>";
		returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_mapi") +" : "+mapiEnabledStr;
		return returnValue;
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt)
	{
		// Always empty: this component has no default display text for rule field lists.
		return "";
	}
	
	/**
	 * These setters change only the in-memory flags. Stored rows change only through addRow or
	 * updateRow.
	 */
	public void setOwaEnabled(boolean owaEnabled)
	{
		this.owaEnabled = owaEnabled;
	}
	public void setPop3Enabled(boolean pop3Enabled)
	{
		this.pop3Enabled = pop3Enabled;
	}
	public void setImap4Enabled(boolean imap4Enabled)
	{
		this.imap4Enabled = imap4Enabled;
	}
	public void setMapiEnabled(boolean mapiEnabled)
	{
		this.mapiEnabled = mapiEnabled;
	}
	public void setIsOwaAuthorized(boolean isOwaAuthorized)
	{
		this.isOwaAuthorized = isOwaAuthorized;
	}
	public void setIsPop3Authorized(boolean isPop3Authorized)
	{
		this.isPop3Authorized = isPop3Authorized;
	}
	public void setIsImap4Authorized(boolean isImap4Authorized)
	{
		this.isImap4Authorized = isImap4Authorized;
	}
	public void setIsMapiAuthorized(boolean isMapiAuthorized)
	{
		this.isMapiAuthorized = isMapiAuthorized;
	}
	
	/**
	 * Changing an empty flag affects hasEmptyValue and the STATES string that addRow and updateRow
	 * write.
	 */
	public void setIsEmptyOwa(boolean isEmptyOwa)
	{
		this.isEmptyOwa = isEmptyOwa;
	}
	
	public void setIsEmptyPop3(boolean isEmptyPop3)
	{
		this.isEmptyPop3 = isEmptyPop3;
	}
	
	public void setIsEmptyImap4(boolean isEmptyImap4)
	{
		this.isEmptyImap4 = isEmptyImap4;
	}
	
	public void setIsEmptyMapi(boolean isEmptyMapi)
	{
		this.isEmptyMapi = isEmptyMapi;
	}
			
	/**
	 * Getters return the flags as they currently stand, with no check of the empty flags. Callers
	 * that care whether a value exists must test getIsEmpty* separately.
	 */
	public boolean getOwaEnabled()
	{
		return this.owaEnabled;
	}
	
	public boolean getPop3Enabled()
	{
		return this.pop3Enabled;
	}
	
	public boolean getImap4Enabled()
	{
		return this.imap4Enabled;
	}
	
	public boolean getMapiEnabled()
	{
		return this.mapiEnabled;
	}
	
	public boolean getIsOwaAuthorized()
	{
		return this.isOwaAuthorized;
	}
	
	public boolean getIsPop3Authorized()
	{
		return this.isPop3Authorized;
	}
	
	public boolean getIsImap4Authorized()
	{
		return this.isImap4Authorized;
	}
	
	public boolean getIsMapiAuthorized()
	{
		return this.isMapiAuthorized;
	}
	
	public boolean getIsEmptyOwa()
	{
		return this.isEmptyOwa;
	}
	
	public boolean getIsEmptyPop3()
	{
		return this.isEmptyPop3;
	}
	
	public boolean getIsEmptyImap4()
	{
		return this.isEmptyImap4;
	}
	
	public boolean getIsEmptyMapi()
	{
		return this.isEmptyMapi;
	}
}

/*
 * Holds the value of a layout form field that selects a mailbox server, kept as a DN plus display
 * name, along with the server and DAG option lists offered for it and an optional linked mailbox
 * store. State is loaded by one of the init overloads, either from the persisted layout row, from
 * a supplied DataObject, or from the JSON that serializeToJSONObject produces. It is written back
 * through addRow/updateRow, the bulk layout table methods, or setAttributesToAD, which resolves
 * "auto__" and "dag__" prefixed values to a server DN. Throughout, the string "0" in serverDN is
 * the empty value. Rule import and export go through the static fillRuleValuesFormCSV and
 * getValueForExport, whose four labelled entries are the ones fillMgmtRuleValue reads back.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcMailBoxServer extends Component
{
	/**
	 * "0" is the empty value tested by hasEmptyValue, setAttributesToAD and the display methods.
	 * Besides a real DN it may hold "auto__" followed by a domain, or "dag__" followed by a DAG
	 * key.
	 */
	private String serverDN = "0";
	private String serverName = "";
	
	/**
	 * Options for the server drop-down. serializeToJSONObject filters it per login, and
	 * setValuesFromAD may append the directory's current server to it.
	 */
	private ArrayList<FcOption> fcMailBoxServersList = new ArrayList<FcOption>();
	private ArrayList<FcOption> fcDagList = new ArrayList<FcOption>();
	
	/**
	 * Stays 0 until setAuthorizationDetails runs. getSpecifiedMailBoxServers passes it with
	 * domainName to look up the servers this login may use, so the filtering depends on that call
	 * having happened first.
	 */
	private Long loginId = 0L;
	
	private String domainName = "";
	
	/**
	 * Null unless a store is attached by init(JSONObject), fillMgmtRuleValue,
	 * fillMailboxStoreValues or the setter. When set, it is serialized and it changes the rule
	 * display text.
	 */
	private FcMailBoxStore fcMailBoxStore = null;
	
	public void init(FcLayoutField fcLayoutField)
	{
		// An empty JSONObject makes the two-argument init load the value from the persisted layout
		// row instead of from JSON.
		init(fcLayoutField,new JSONObject());
	}
	
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails)
	{
		try
		{
			// If "authObject" is missing or of another type, the exception is only printed,
			// loginId keeps its old value and the superclass call is skipped.
			ADMPAuthObject authObject = (ADMPAuthObject) authorizationDetails.get("authObject");
			loginId = authObject.getLoginId();
			super.setAuthorizationDetails(fcLayoutField, authorizationDetails);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * With an empty JSON object, reads this field's row from layoutDatatableName by
	 * LAYOUT_FIELD_ID, taking VALUE as the DN and LABEL as the name. Otherwise it copies serverDN,
	 * serverName and both option lists from JSON in the shape serializeToJSONObject writes.
	 */
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		super.init(fcLayoutField);
		
		domainName = fcLayoutField.getDomainName();
		
		if(fcComponentJsonObject.length() == 0) 
		{
			Criteria cri =  new Criteria(Column.getColumn(this.layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),0);
			try 
			{
				DataObject dataObject = CommonUtil.getPersistence().get(this.layoutDatatableName, cri);
				
				if (!dataObject.isEmpty()) 
				{
					Row r = dataObject.getFirstRow(this.layoutDatatableName);
					serverDN = (String) r.get("VALUE");
					serverName = (String) r.get("LABEL");
					
					// Option lists are fetched only when a row exists and the field has a
					// non-empty domain; otherwise they stay empty. The lookup uses
					// DEFAULT_LOGIN_ID, and per-login filtering happens later in
					// getSpecifiedMailBoxServers.
					if(fcLayoutField.getDomainName()!=null && !fcLayoutField.getDomainName().equals(""))
					{
						ArrayList<FcOption> fcMailBoxServersList = FcLayoutUtil.getMailBoxServerDetails( fcLayoutField.getDomainName(), fcLayoutField.getAdventNetResourceBundle(), FcLayoutUtil.DEFAULT_LOGIN_ID );
						setFcMailBoxServersList( fcMailBoxServersList );
						
						ArrayList<FcOption> fcDagList = FcLayoutUtil.getDagDetails( fcLayoutField.getDomainName() );
						setFcDagList( fcDagList );
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				// A missing key or wrong type throws JSONException, which is only printed. Fields
				// assigned before the failing key keep their new values and later ones keep their
				// defaults. For example, JSON without "dagList" still fills the server list.
				serverDN = fcComponentJsonObject.getString("serverDN");
				serverName = fcComponentJsonObject.getString("serverName");
				
				JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("mailBoxServersList");
				
				// Options are appended rather than replacing the list, so each init call on the
				// same instance adds to any options already present.
				for(int i = 0; i < fcOptionsJsonArr.length(); i++)
				{
					JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
					FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
					
					this.fcMailBoxServersList.add(fcOption);
				}
				
				JSONArray fcDagOptionsJsonArr = fcComponentJsonObject.getJSONArray("dagList");
				
				for(int i = 0; i < fcDagOptionsJsonArr.length(); i++)
				{
					JSONObject fcOptionJsonObj = fcDagOptionsJsonArr.getJSONObject(i);
					FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
					
					this.fcDagList.add(fcOption);
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Same as the two-argument init, but the layout row comes from the supplied DataObject instead
	 * of a persistence query. A null DataObject falls back to that overload.
	 */
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		if(dataObject == null){
			this.init(fcLayoutField,fcComponentJsonObject);
			return;
		}
		domainName = fcLayoutField.getDomainName();
		super.init(fcLayoutField);
		if(fcComponentJsonObject.length() == 0) {
			Criteria cri =  new Criteria(Column.getColumn(this.layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),0);
			try {
				Row r = dataObject.getRow(this.layoutDatatableName,cri);
				
				// With no matching row nothing is set and the defaults ("0" and "") remain.
				if(r != null){
					serverDN = (String) r.get("VALUE");
					serverName = (String) r.get("LABEL");
					
					//This is to populate the mailbox server fields value correctly.
					//because there is dependency between mailbox server and mailbox storage.
					//ie when you change mailbox selection,mailbox storage will show its value according to the mailbox server dn.
					//here if mailbox storage dn present in other mailbox server than the selected one, changing mailbox for that storage is correct
					Row mailStoreRow = dataObject.getRow("FcMailBoxStoreVals");
					// Example of the check below: serverDN S1 has cached storeList [A] and the
					// saved store is B, while S2's storeList is [B]. The scan then switches
					// serverDN to S2 and serverName to S2's cached "serverName". If no cached
					// server lists the store, the saved server is kept; values starting with dag__
					// are left as they are.
					String mailStore = mailStoreRow != null ? (String)mailStoreRow.get("VALUE") : null;
					if(mailStore != null && !mailStore.equals("") && !mailStore.equals("0") && ! serverDN.startsWith("dag__")){//Mailbox store should be validated against mailbox server dn only if it has value.
						Hashtable storeCache = DomainInfoCache.getInstance().getExchangeStoreCache(fcLayoutField.getDomainName());
						// stores stays null when the cache has no entry for serverDN. The next
						// condition tests that case first, so contains is never called on null.
						ArrayList stores = storeCache.get(serverDN) != null ? (ArrayList)((Properties)storeCache.get(serverDN)).get("storeList") : null;
						if(storeCache.get(serverDN) == null || !stores.contains(mailStore)){
								// The first server in the Hashtable's key iteration order that
								// lists the store wins. That order is unspecified when several
								// servers list the same store.
								for(Iterator iterator = storeCache.keySet().iterator();iterator.hasNext();){
									String mailboxServerDN = (String)iterator.next();
									stores = (ArrayList)((Properties)storeCache.get(mailboxServerDN)).get("storeList");
									if(stores.contains(mailStore)){
										String mailboxServerName = (String)(String) ((Properties)storeCache.get(mailboxServerDN)).get("serverName");
										serverDN = mailboxServerDN;
										serverName = mailboxServerName;
										break;
									}
								}
							}
						}
					
					// As in the other overload, the option lists load only when the field has a
					// non-empty domain.
					if(fcLayoutField.getDomainName()!=null && !fcLayoutField.getDomainName().equals("")){
						ArrayList<FcOption> fcMailBoxServersList = FcLayoutUtil.getMailBoxServerDetails( fcLayoutField.getDomainName(), fcLayoutField.getAdventNetResourceBundle(), FcLayoutUtil.DEFAULT_LOGIN_ID );
						setFcMailBoxServersList( fcMailBoxServersList );
						ArrayList<FcOption> fcDagList = FcLayoutUtil.getDagDetails( fcLayoutField.getDomainName() );
						setFcDagList( fcDagList );
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			try{
				serverDN = fcComponentJsonObject.getString("serverDN");
				serverName = fcComponentJsonObject.getString("serverName");
				
				JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("mailBoxServersList");
				
				for(int i = 0; i < fcOptionsJsonArr.length(); i++)
				{
					JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
					FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
					
					this.fcMailBoxServersList.add(fcOption);
				}
				
				JSONArray fcDagOptionsJsonArr = fcComponentJsonObject.getJSONArray("dagList");
				
				for(int i = 0; i < fcDagOptionsJsonArr.length(); i++)
				{
					JSONObject fcOptionJsonObj = fcDagOptionsJsonArr.getJSONObject(i);
					FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
					
					this.fcDagList.add(fcOption);
				}
			}
			catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the client option list. If the login has no allowed servers, every option is kept.
	 * Otherwise index 0 is kept, and index 1 is kept with its label but takes the first allowed DN
	 * as its value. Each later option is kept only if its value is exactly, case-sensitively, one
	 * of the allowed DNs.
	 */
	private JSONArray getSpecifiedMailBoxServers()
	{
		ArrayList<String> allowedExchangeDN = ExchangeUtil.getADSMLoginIdVsExchServerMapping(domainName,loginId);
		boolean isAllowedExchangeDNAvailable = allowedExchangeDN.size()>0;
		
		JSONArray fcOptionArray = new JSONArray();
		int mailBoxServersListSize = fcMailBoxServersList.size();
		if(!isAllowedExchangeDNAvailable)
		{
			for(int i = 0; i < mailBoxServersListSize; i++)
			{
				FcOption fcOption = fcMailBoxServersList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				
				fcOptionArray.put(fcOptionJsonObject);
			}
		}
		else
		{
			for(int i = 0; i < mailBoxServersListSize; i++)
			{
				FcOption fcOption = fcMailBoxServersList.get(i);
				// Example: options [A, B, C, D] with allowed DNs [X, C] give [A, X labelled as B,
				// C].
				if(i==1)
				{
					fcOption =new FcOption(allowedExchangeDN.get(0), fcOption.getLabel());
				}
				
				String legacyDn=fcOption.getValue();
				if(allowedExchangeDN.contains(legacyDn)||i<2)
				{
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
					
				fcOptionArray.put(fcOptionJsonObject);
				}
			}
		}
		return 	fcOptionArray;
	}
	
	/**
	 * Produces the JSON that the JSON branches of the init overloads read back. The server list
	 * passes through getSpecifiedMailBoxServers, so it can be shorter than fcMailBoxServersList;
	 * the DAG list is written whole.
	 */
	public JSONObject serializeToJSONObject()
	{
		JSONObject fcForwardMailsJsonObject = new JSONObject();
		
		try
		{
			fcForwardMailsJsonObject.put("serverDN", serverDN);
			fcForwardMailsJsonObject.put("serverName", serverName);
			
			/*Converting mailbox servers and DAG lists to JSON Arrays*/
			
			JSONArray fcOptionArray = getSpecifiedMailBoxServers();
			
			JSONArray fcDagOptionArray = new JSONArray();
			for(int i = 0; i < fcDagList.size(); i++)
			{
				FcOption fcOption = fcDagList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				
				fcDagOptionArray.put(fcOptionJsonObject);
			}
			
			fcForwardMailsJsonObject.put("mailBoxServersList", fcOptionArray);
			fcForwardMailsJsonObject.put("dagList", fcDagOptionArray);
			if(fcMailBoxStore != null)
			{
				// The store is nested as a JSON string, not an object. init(JSONObject) parses it
				// back with new JSONObject(String) and restores only storeDN and storeName.
				fcForwardMailsJsonObject.put("fcMailBoxStore", fcMailBoxStore.serializeToJSONObject().toString() );
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		return fcForwardMailsJsonObject;
	}

	/**
	 * Restores state from serializeToJSONObject output without calling super.init, unlike the
	 * other overloads. Unlike them, it also restores the linked mailbox store.
	 */
	public void init(JSONObject fcComponentJsonObject)
	{
		try
		{
			serverDN = fcComponentJsonObject.getString("serverDN");
			serverName = fcComponentJsonObject.getString("serverName");
			
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("mailBoxServersList");
			
			for(int i = 0; i < fcOptionsJsonArr.length(); i++)
			{
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
				
				this.fcMailBoxServersList.add(fcOption);
			}
				
			fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("dagList");
			
			for(int i = 0; i < fcOptionsJsonArr.length(); i++)
			{
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
				
				this.fcDagList.add(fcOption);
			}
			
			// The key is present only when the serialized component had a store. Without it,
			// fcMailBoxStore is left as it was, which is null on a new instance.
			if(fcComponentJsonObject.has("fcMailBoxStore"))
			{
				fcMailBoxStore = new FcMailBoxStore();
				
				JSONObject mailboxStoreJSON = new JSONObject( fcComponentJsonObject.getString("fcMailBoxStore") );
				fcMailBoxStore.setStoreDN( mailboxStoreJSON.getString("storeDN") );
				fcMailBoxStore.setStoreName( mailboxStoreJSON.getString("storeName") );
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts a new layout row linked to the field row's LAYOUT_FIELD_ID. VALUE holds the DN and
	 * LABEL the name, the same columns the init overloads read.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
	{
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("LABEL",serverName);
		r.set("VALUE",serverDN);
		dataObj.addRow(r);	
	}
	
	/**
	 * Finds the field by FIELD_ID in FcLayoutFields, then its layout row by LAYOUT_FIELD_ID. A
	 * missing field row records a FIELD_UNAVAILABILITY entry in errorHandler under the field id
	 * and returns false. A missing layout row, or any exception, returns false with no entry. True
	 * is returned only after the row has been updated.
	 */
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException
	{
		Criteria cri =  new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"),fcLayoutField.getFieldId(),0);
		try
		{
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if (fieldsRow == null)
			{
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			cri =  new Criteria(Column.getColumn(this.layoutDatatableName,"LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"),0);
			Row r = dataObj.getRow(this.layoutDatatableName,cri);
			if(r == null)
			{
				return false;
			}
			r.set("LABEL",serverName);
			r.set("VALUE", serverDN);
			dataObj.updateRow(r);		
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) 
	{
		boolean returnValue=false;
		// Only the DN is compared, case-sensitively, so a different name with the same DN counts
		// as unchanged. The cast assumes the other field holds a FcMailBoxServer and throws
		// ClassCastException otherwise.
		FcMailBoxServer toClientC = (FcMailBoxServer)toClientField.getIComponent();
		if(!toClientC.getServerDN().equals( this.getServerDN() ) )
		{
			returnValue=true;
		}
		return returnValue;
	}
	
	@Override
	public void applyTemplate(FcLayoutField userDataField) 
	{
		Long componentId =  userDataField.getComponentId();
		// The user's server replaces the template value only when the user field's component id is
		// 43. For any other id this component keeps the template's server.
		if(componentId.intValue() == 43)
		{
			FcMailBoxServer userC = (FcMailBoxServer)userDataField.getIComponent();
			this.setServerName(userC.getServerName());
			this.setServerDN(userC.getServerDN());
			logg.log(Level.INFO, " Apply Template User field update over the template value "+userC.getServerDN()+""+userC.getServerName());
		}
	}
	
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);

		// Writes only to the field's first attribute. When creating, an empty ("0") value becomes
		// null. When modifying, the else branch below writes "0" as is.
		if(!isModification && this.hasEmptyValue())
		{
			fcAttribute.setAttributeValue(null);
		}
		else if(this.getServerDN() != null && !this.getServerDN().equals("0"))
		{
			String exchangeServerDN = this.getServerDN();
			
			// For "auto__corp" the text after the six-character prefix, "corp", is looked up in
			// DomainInfoCache and its LEGACY_EXCHANGE_DN is used. If none is cached, the auto__
			// value itself is written.
			if( exchangeServerDN.startsWith("auto__") )
			{
				Hashtable autoExchServerDet = DomainInfoCache.getInstance().getAutoMailServerForDomain(exchangeServerDN.substring(6));
				if(autoExchServerDet.get("LEGACY_EXCHANGE_DN") != null)
				{
					exchangeServerDN = (String) autoExchServerDet.get("LEGACY_EXCHANGE_DN");
				}
			}
			else if(exchangeServerDN.startsWith("dag__"))
			{
				// For "dag__X" the key "X" after the five-character prefix is first resolved to
				// its domain, then to the mail server the cache holds for that DAG in that domain.
				String domainName = ExchangeUtil.getDomainForDag(exchangeServerDN.substring(5));
				exchangeServerDN = DomainInfoCache.getInstance().getMailServerForDAG(domainName, exchangeServerDN.substring(5));
			}
			
			fcAttribute.setAttributeValue(exchangeServerDN);
		}
		else
		{
			fcAttribute.setAttributeValue("0");
		}
	}
	
	/**
	 * Fills the first attribute for bulk display. auto__ values show the localized
	 * automatic-selection text instead of the prefixed string, other non-empty values show the DN,
	 * and "0" gives null.
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		if(! this.hasEmptyValue() )
		{
			if( this.getServerDN().startsWith("auto__") )
			{
				AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
				fcAttribute.setAttributeValue(rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox") );
			}
			else
			{
				fcAttribute.setAttributeValue( this.getServerDN() );
			}
		}
		else
		{
			fcAttribute.setAttributeValue( null );
		}
	}
	
	/**
	 * Scans every CSV header, matching it case-insensitively to the first attribute's LDAP name,
	 * and turns a blank cell into "0". Both DN and name get the raw cell text. Each matching
	 * header is appended to filledheaders, so a repeated header is added twice and the last one's
	 * value wins.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,ArrayList filledheaders, Properties prop) throws Exception
	{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		
		for(int i=0;i<headerVector.size();i++)
		{
			String headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName))
			{
				String givenValue = "0";
				if(!valueVector.get(i).toString().equals(""))
				{
					givenValue = valueVector.get(i).toString();
				}
				
				this.serverDN = givenValue;
				this.serverName = givenValue;
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}
	
	/**
	 * Skipped for custom fields and for a null or "" DN, but "0" is still stored. Reuses the
	 * object's row in the bulk layout table if FcLayoutUtil finds one; otherwise it adds a row
	 * keyed by object index id and type. It then writes the DN into the attribute's column.
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		if( !fcLayoutField.getIsCustomField() && ( this.serverDN != null && ! this.serverDN.equals("") ) )
		{
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && ! bulkLayoutTableName.equals("") )
			{
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				
				if(row == null)
				{
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					
					dataObj.addRow(row);
				}
				
				row.set(fcAttr.getAttribColumnName(), serverDN);
				dataObj.updateRow(row);
			}
		}
	}

	/**
	 * Clears the attribute's column to "" in the object's existing bulk layout row. Nothing
	 * changes for a custom field, a missing bulk table name or a missing row.
	 */
	public void updateRowForDeletion(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		if( ! fcLayoutField.getIsCustomField() )
		{
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if( bulkLayoutTableName != null && ! bulkLayoutTableName.equals("") )
			{
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType );
				if( row == null)
				{
					return;
				}
				
				row.set(fcAttr.getAttribColumnName(), "");
				
				dataObj.updateRow(row);
			}
		}
	}
	
	/**
	 * Reads the first row of the bulk layout table. A null column gives "0" and false; any other
	 * value is used for both DN and name and gives true. An empty DataObject or a missing table
	 * leaves the fields unchanged and returns false.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
	{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName) )
		{
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if( row != null )
			{
				if(row.get(fcAttr.getAttribColumnName()) != null)
				{
					hasValue = true;
				}
				
				this.serverDN = row.get(fcAttr.getAttribColumnName()) == null ? "0": (String) row.get(fcAttr.getAttribColumnName());
				this.serverName = serverDN;
			}
		}
		return hasValue;
	}
	
	public boolean hasEmptyValue()
	{
		// "0" is the only empty value; an auto__ value counts as filled. equals is called on
		// serverDN, so a null DN throws NullPointerException here.
		if(getServerDN().equals("0")){
			return true;
		}
		return false;
	}
	
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
	{
		// Returns early only when prop holds adSelectedSubTab with the value 0. The cast below
		// assumes that entry is an Integer.
		boolean subTabConversionSupported = prop.get("adSelectedSubTab") != null;
		if(subTabConversionSupported)
		{
			int adSelectedSubTab = (Integer)prop.get("adSelectedSubTab");
			if(adSelectedSubTab == 0)
			{
				return;
			}
		}
		ArrayList valueList_legacyDN = (ArrayList)valuesList.get("msExchHomeServerName");//No I18N
		// Nothing happens when msExchHomeServerName is absent. Otherwise its first entry becomes
		// the server DN and homeMDB's first entry is the store checked against it.
		if(valueList_legacyDN != null){
			String legacyDn = (String)valueList_legacyDN.get(0);
			String domainName = prop.getProperty("domainName");
			Hashtable storeCache = DomainInfoCache.getInstance().getExchangeStoreCache(domainName);
			Properties serverDetails = (Properties) storeCache.get(legacyDn);			
			ArrayList valueList_homeMDB = (ArrayList)valuesList.get("homeMDB");//No I18N
			if(valueList_homeMDB != null && !valueList_homeMDB.isEmpty()){
					String mailboxStoreVal = (String)valueList_homeMDB.get(0);
					ArrayList stores = serverDetails != null ? (ArrayList)serverDetails.get("storeList") : null;
					// If the server is not cached or doesn't list the store, the first cached
					// server that does list it replaces legacyDn, and valuesList is rewritten to
					// match. Example: home server S1 lists [A], homeMDB is B, and S2 lists [B];
					// then legacyDn becomes S2 and msExchHomeServerName becomes [S2].
					if((serverDetails == null || !stores.contains(mailboxStoreVal)) ){//search the mailbox server of the mailbox store
						for(Iterator iterator = storeCache.keySet().iterator();iterator.hasNext();){
							String mailboxServerDN = (String)iterator.next();
							stores = (ArrayList)((Properties)storeCache.get(mailboxServerDN)).get("storeList");
							if(stores.contains(mailboxStoreVal)){//if store value is present, assign corresponding server to mailbox server field
								legacyDn = mailboxServerDN;
								serverDetails = (Properties) storeCache.get(legacyDn);
								ArrayList mailboxServerDNList = new ArrayList();
								mailboxServerDNList.add(legacyDn);
								valuesList.put("msExchHomeServerName", mailboxServerDNList);//To show ad value for mailbox server field
								break;
							}
						}
					}
				}
			// A server missing from the options (matched case-insensitively) is appended with its
			// cached name so the drop-down can show it. Without cached details it is not added.
			boolean isMailServerAvailable = isMailBoxServerAvailable(legacyDn);
			if(!isMailServerAvailable && serverDetails != null)
			{
				fcMailBoxServersList.add(new FcOption(legacyDn, (String)serverDetails.get("serverName")));
			}
			
			// The clone carries the directory value into adDataContainer under the field id, with
			// both DN and name set to the DN. This component itself changes only when showADValue
			// is true.
			FcLayoutField adField = fcLayoutField.clone();
			((FcMailBoxServer)adField.getIComponent()).setServerDN(legacyDn);
			((FcMailBoxServer)adField.getIComponent()).setServerName(legacyDn);
			
			adDataContainer.put(adField.getFieldId(), adField);//No I18N
			
			if(showADValue)
			{
				setServerDN(legacyDn);
				setServerName(legacyDn);
			}
				
		}		
	}
	
	/**
	 * Matches option values case-insensitively and returns false for an empty list.
	 */
	public boolean isMailBoxServerAvailable(String serverDN)
	{
		boolean isAvailable = false;
		for(FcOption fcOption : fcMailBoxServersList)
		{
			String dnStr = fcOption.getValue();
			if(dnStr.equalsIgnoreCase(serverDN))
			{
				isAvailable = true;
				break;
			}
		}
		return isAvailable;
	}
	
	/**
	 * Reads only the first "fieldValues" entry and acts only when it is a multiple input. It then
	 * creates a fresh store and fills server and store from the four labelled options that
	 * fillRuleValuesFormCSV writes. Unrecognised labels are ignored, and server values without a
	 * matching label keep their previous value.
	 */
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) 
	{
		try
		{
			if( valueObj.has("fieldValues") )
			{
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				
				if( admpInput.getIsMultiple() )
				{
					this.fcMailBoxStore = new FcMailBoxStore();
					ArrayList<FcOption> fcOptionList =  admpInput.getMultipleInput();
					
					for(int i = 0; i < fcOptionList.size(); i++)
					{
						FcOption fcOption = fcOptionList.get(i);
						
						if( fcOption.getLabel().equalsIgnoreCase("mailbox_server_dn") )
						{
							serverDN = fcOption.getValue();
						}
						if( fcOption.getLabel().equalsIgnoreCase("mailbox_server_name") )
						{
							serverName = fcOption.getValue();
						}
						if( fcOption.getLabel().equalsIgnoreCase("mailbox_store_dn") )
						{
							fcMailBoxStore.setStoreDN( fcOption.getValue() );
						}
						if( fcOption.getLabel().equalsIgnoreCase("mailbox_store_name") )
						{
							fcMailBoxStore.setStoreName( fcOption.getValue() );
						}
					}
				}
			}
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies DN, name and store list from the permission-aware store component into a new
	 * FcMailBoxStore, replacing any earlier store.
	 */
	public void fillMailboxStoreValues(FcMailBoxStoreWithPerm mailboxStoreComponent)
	{
		this.fcMailBoxStore = new FcMailBoxStore();
		fcMailBoxStore.setStoreDN( mailboxStoreComponent.getStoreDN() );
		fcMailBoxStore.setStoreName( mailboxStoreComponent.getStoreName() );
		fcMailBoxStore.setMailStoresjsonArr(mailboxStoreComponent.getMailStoresjsonArr());
	}

	@Override
	public ArrayList<AdmpInput> getAdmpInputList()
	{
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		return admpInputList;
	}
	
	@Override
	public boolean isConditionSatisfied( JSONObject valueObj, int matchCriteriaId )
	{
		return false;
	}
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		String returnValue ="";
		// Both "0" and any DN containing auto__ show the automatic-selection text. With a store,
		// both the server line and the store line say automatic, and the store's own DN is not
		// shown.
		if(serverDN.equals("0")||serverDN.contains("auto__"))
		{
			if(fcMailBoxStore != null)
			{
				returnValue = "<b>"+ rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_mail_server") + " : "+ "</b>" + rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox") + "<br>" + "<b>"+ rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_mailbox_store") + " : " +"</b>"+ rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
			}
			else
			{
				returnValue = rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
			}
		}
		else
		{
			if(fcMailBoxStore != null)
			{
				// equals is called on the store DN, so the store must have a non-null DN here. A
				// store DN of "0" is shown as the automatic-selection text.
				String mailboxStore = fcMailBoxStore.getStoreDN();
				if(mailboxStore.equals("0")){
					mailboxStore = rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");//No i18N
				}
				// Server and store DNs pass through EscapeUtil.escSplCharsAsHTML because they are
				// placed inside HTML markup; the localized labels are inserted unescaped.
				returnValue = "<b>"+ rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_mail_server") + " : "+ "</b>" + EscapeUtil.escSplCharsAsHTML(serverDN) + "<br>" + "<b>"+ rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_mailbox_store") + " : "+ "</b>" + EscapeUtil.escSplCharsAsHTML(mailboxStore) ;
			}
			else
			{
				returnValue = EscapeUtil.escSplCharsAsHTML(serverDN);
			}
		}
		
		return returnValue;
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		String returnValue ="";
		// Always returns the localized no-value text, whatever the component holds.
		returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		return returnValue;
	}
	
	public void setServerDN(String serverDN) 
	{
		this.serverDN = serverDN;
	}
	
	public void setServerName(String serverName) 
	{
		this.serverName = serverName;
	}
	
	public void setFcMailBoxServersList(ArrayList<FcOption> fcMailBoxServersList) 
	{
		// Keeps the caller's list object, so later changes by either side are shared.
		// setValuesFromAD can append to it.
		this.fcMailBoxServersList = fcMailBoxServersList;
	}
	
	public void setFcDagList(ArrayList<FcOption> fcDagList) 
	{
		this.fcDagList = fcDagList;
	}
	
	public String getServerDN() 
	{
		return this.serverDN;
	}
	
	public String getServerName()
	{
		return this.serverName;
	}
	
	public ArrayList<FcOption> getFcMailBoxServersList()
	{
		// Returns the internal list rather than a copy.
		return this.fcMailBoxServersList;
	}
	
	public ArrayList<FcOption> getDagList()
	{
		return this.fcDagList;
	}

	public FcMailBoxStore getFcMailBoxStore() {
		return fcMailBoxStore;
	}

	public void setFcMailBoxStore(FcMailBoxStore mailboxStoreObj) {
		this.fcMailBoxStore = mailboxStoreObj;
	}	
	
	/**
	 * Turns one CSV cell into a rule value. supportedProps must hold "lineNo" (an Integer), "rb"
	 * and "domainName", and may hold "mailBoxStoreDN". "[automatic]", in any case, maps the server
	 * to "auto__" plus the domain (e.g. "[AUTOMATIC]" with domain corp gives "auto__corp") and
	 * maps the store to "0". Without a store key the store stays "". lineNo appears only in the
	 * error message.
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception
	{
		JSONObject fieldValuesObj = new JSONObject();
		JSONArray multipleInput = new JSONArray();
		int lineNo = (Integer) supportedProps.get("lineNo");
		AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		String domainName = (String) supportedProps.get("domainName");
		
		String mailBoxStoreDN ="";
		String mailBoxStoreName ="0";
		String mailBoxServerDN = inputValue;
		
		if(mailBoxServerDN.equalsIgnoreCase("[automatic]"))
		{
			mailBoxServerDN = "auto__"+domainName;
		}
		
		if(supportedProps.containsKey("mailBoxStoreDN"))
		{
			mailBoxStoreDN = (String) supportedProps.get("mailBoxStoreDN");
			if(mailBoxStoreDN.equalsIgnoreCase("[automatic]"))
			{
				mailBoxStoreDN = "0";
			}
		}
		JSONObject validationDetails =isValidStoretoServerPair(mailBoxStoreDN,mailBoxServerDN,domainName,rb);

		// On a valid pair it emits four entries. The server DN also serves as the server name, and
		// the store name is the label found by isValidStoretoServerPair. isSelected and isMultiple
		// are written as strings.
		if(validationDetails.getBoolean("isValid")) 
		{
			mailBoxStoreName = validationDetails.getString("mailBoxStoreName");
			
			JSONObject multipleInputobj = new JSONObject();
			multipleInputobj = new JSONObject(); 
			multipleInputobj.put("value", mailBoxServerDN);
			multipleInputobj.put("label", "mailbox_server_dn");
			multipleInputobj.put("isSelected", "false"); 
			multipleInput.put(multipleInputobj);
			
			multipleInputobj = new JSONObject(); 
			multipleInputobj.put("value", mailBoxServerDN);
			multipleInputobj.put("label", "mailbox_server_name");
			multipleInputobj.put("isSelected", "false"); 
			multipleInput.put(multipleInputobj);
			
			multipleInputobj = new JSONObject(); 
			multipleInputobj.put("value", mailBoxStoreDN);
			multipleInputobj.put("label", "mailbox_store_dn");
			multipleInputobj.put("isSelected", "false"); 
			multipleInput.put(multipleInputobj);
			
			multipleInputobj = new JSONObject(); 
			multipleInputobj.put("value", mailBoxStoreName);
			multipleInputobj.put("label", "mailbox_store_name");
			multipleInputobj.put("isSelected", "false"); 
			multipleInput.put(multipleInputobj);
			
			fieldValuesObj.put("value", "" );
			fieldValuesObj.put("name",  "" );
			fieldValuesObj.put("isselected", "false");
			fieldValuesObj.put("isMultiple", "true");
			fieldValuesObj.put("multipleInput", multipleInput);
			return fieldValuesObj;
		}
		else 
		{

			// An invalid pair throws, with the store, the server and the line number filled into
			// the localized message in that order.
			throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.mail_server_store_value_is_not_valid"), mailBoxStoreDN,mailBoxServerDN,Integer.valueOf(lineNo)));
		}
		
	}
	
	/**
	 * Finds the server's entry in the domain's store details, then the store by value, both
	 * case-insensitively. On a match, mailBoxStoreName is the store's label: input "DB1" against a
	 * store with value "db1" and label "Store 1" gives valid and "Store 1". Without a match,
	 * isValid is false and the name is the store as given, with "[automatic]" turned into "0".
	 */
	public static JSONObject isValidStoretoServerPair(String store,String server,String domainName , AdventNetResourceBundle rb)
	{
		JSONObject validationDetails = new JSONObject();
		Boolean isValid = false;
		JSONArray mailStoreDetails = FcLayoutUtil.getMailBoxStoreDetails(domainName,rb);
		if(store.equalsIgnoreCase("[automatic]")) {
			store = "0";
		}
		for(int ind = 0;ind<mailStoreDetails.length();ind++)
		{ 
			JSONObject serverToStore = (JSONObject)mailStoreDetails.get(ind);
			if(((String)serverToStore.get("mailBoxServer")).equalsIgnoreCase(server)) {
				JSONArray mailStores = (JSONArray)serverToStore.get("mailBoxStores");
				for(int ind2 = 0;ind2<mailStores.length();ind2++)
				{
					JSONObject mailStore = (JSONObject)mailStores.get(ind2);
					if(mailStore.getString("value").equalsIgnoreCase(store))
					{
						isValid = true;
						store = mailStore.getString("label");
						break;	
					}
				} 
				// The scan stops at the first server entry holding the store. An entry for the
				// same server that lacks the store lets it continue to later entries.
				if(isValid)
				{
					break;
				}
			}	
		}
		validationDetails.put("isValid", isValid);
		validationDetails.put("mailBoxStoreName", store);
		return validationDetails;
	}
	
	/**
	 * Reverses fillRuleValuesFormCSV for export. It reads the first fieldValues entry's
	 * multipleInput, puts the server under "value" and the store under connectedFieldProp with
	 * ldapName homeMDB, and ignores the name entries. A server starting with "auto" and a store of
	 * "0" both become "[automatic]".
	 */
	public static Properties getValueForExport(JSONArray fieldValues,Properties supportedProps)
	{
		Properties fieldProp = new Properties();
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
		JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput"); 				
		for(Object object : multipleInput)
		{
			JSONObject inp = (JSONObject) object;
			String val = inp.getString("value");	
			if(inp.getString("label").equalsIgnoreCase("mailbox_server_dn"))
			{
				if(val.startsWith("auto"))
				{
					val = "[automatic]";
				}  
				// Values are URL-decoded, so a plus sign becomes a space. Then each pair of
				// backslashes collapses to one: the regex matches two literal backslashes and the
				// replacement writes a single backslash.
				fieldProp.put("value", URLDecoder.decode(val).replaceAll("\\\\\\\\", "\\\\"));
			}
			if(inp.getString("label").equalsIgnoreCase("mailbox_store_dn"))
			{
				if(val.equalsIgnoreCase("0")) {
					val = "[automatic]";
				}
				JSONObject connectedFieldProp = new JSONObject();
				connectedFieldProp.put("ldapName", "homeMDB");
				connectedFieldProp.put("value", URLDecoder.decode(val).replaceAll("\\\\\\\\", "\\\\"));
				fieldProp.put("connectedFieldProp", connectedFieldProp);
			}
		}
		
		return fieldProp;
	}
}
